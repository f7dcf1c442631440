/*
 * Solid-color drawable that converts its intrinsic width from dp to pixels with the fragment's
 * display metrics, so at density 3.0 it reports 6 pixels.
 */
package app.devices

import android.graphics.drawable.ColorDrawable
import android.util.TypedValue

class SpacerDrawable(private val scanFragment: ScanFragment, color: Int) : ColorDrawable(color) {
    // Fixed intrinsic width of 2dp
    override fun getIntrinsicWidth(): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, scanFragment.resources.displayMetrics).toInt()
}
