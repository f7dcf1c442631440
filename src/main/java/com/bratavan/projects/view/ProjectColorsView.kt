/*
 * Draws a strip of up to three colours as side-by-side bands inside a shape whose top corners are
 * rounded, or a tinted repeating pattern when there are no colours. Setting colors or emptyColor
 * triggers a redraw, and onDraw recomputes the whole layout from the current width and height each
 * time.
 */
package com.bratavan.projects.view

import android.content.Context
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import app.color.LabColor
import app.color.RgbColor
import com.bratavan.duluxcz.android.R

class ProjectColorsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Its bitmap is tiled as the placeholder pattern; the cast assumes the resource is a bitmap
     * drawable.
     */
    private val patternDrawable: BitmapDrawable = context.getDrawable(R.drawable.pattern_empty) as BitmapDrawable

    var colors = listOf<LabColor>()
        set(value) {
            field = value
            invalidate()
        }

    var emptyColor = RgbColor.defaultColor().toLab()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The rounded corners leave transparent pixels, so the view must not be treated as opaque.
     */
    override fun isOpaque(): Boolean = false

    override fun onDraw(canvas: Canvas) {
        // Only the first three colours are drawn; any further ones are ignored.
        val colors = this.colors.subList(0, minOf(3, this.colors.size))

        // Top corners rounded, bottom corners square.
        val path = Path()
        val radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                7.0f,
                resources.displayMetrics
        )
        // The radii array holds x and y pairs starting at the top-left, so only the top-left and
        // top-right corners get the 7dp radius.
        path.addRoundRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f),
                Path.Direction.CW
        )

        // The clip is saved so it can be restored on both the empty and the banded path.
        canvas.save()
        canvas.clipPath(path)

        if (colors.isEmpty()) {
            val paint = Paint()
            paint.style = Paint.Style.FILL
            paint.color = emptyColor.toColor().toArgb()
            paint.shader = BitmapShader(
                    patternDrawable.bitmap,
                    Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT
            )
            // SRC_IN keeps the pattern's shape but paints it entirely in emptyColor.
            paint.colorFilter = PorterDuffColorFilter(
                    emptyColor.toColor().toArgb(),
                    PorterDuff.Mode.SRC_IN
            )
            canvas.drawRect(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat(),
                    paint)
            canvas.restore()
            return
        }

        // Each band's width is proportional to its lightness plus 10, with 2px gaps between bands.
        var lSum = 0.0
        for (color in colors) {
            // Adding 10 keeps a colour with lightness 0 from getting a zero-width band.
            lSum += color.lightness + 10
        }

        val paddingsSum: Float = ((colors.size - 1) * 2).toFloat()
        var offset = 0.0f

        val paint = Paint()
        paint.style = Paint.Style.FILL

        var i = 0
        for (color in colors) {
            paint.color = color.toColor().toArgb()
            val start = offset
            // Example: width 206 and lightness 40, 50, 20 give weights 50, 60, 30 (sum 140) and
            // 202 px to share, so the bands are about 72.1, 86.6 and 43.3 px, which with two 2 px
            // gaps fill exactly 206.
            offset += ((color.lightness + 10) / lSum * (width.toFloat() - paddingsSum)).toFloat()
            canvas.drawRect(
                    start,
                    0f,
                    offset,
                    height.toFloat(),
                    paint)

            // The gap is added only between bands, never after the last one, matching paddingsSum.
            if (i < colors.size - 1) {
                offset += 2f
            }
            i++
        }

        canvas.restore()
    }

}
