/*
 * Solid-color drawable whose intrinsic width is 2dp converted with the gallery's display metrics
 * and truncated by toInt; at density 2.625 that is 5.25, so 5 pixels.
 */
package app.impression

import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import com.bratavan.deck.ImpressionGallery

/**
 * Drawable that displays a 2dp hairline.
 */
internal class HairlineDrawable(private val gallery: ImpressionGallery, color: Int)
    : ColorDrawable(color) {

    override fun getIntrinsicWidth(): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2f, gallery.resources.displayMetrics
        ).toInt()
    }
}
