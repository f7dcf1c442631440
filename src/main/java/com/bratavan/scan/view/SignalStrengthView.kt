/*
 * Draws bottom-aligned bars that grow taller across the width, lighting them from the shortest
 * upward as approxDistance drops.
 */
package com.bratavan.scan.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

import app.navigation.UIConfiguration

/**
 * A five-bar signal strength indicator driven by [approxDistance].
 * More bars are highlighted as the distance shrinks; the bars are mirrored in right-to-left layouts.
 */
class SignalStrengthView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barCount = 5
    private val barWidthFraction = 0.1f
    private val barHeightFraction = 0.25f

    var approxDistance: Float = 0.5f
        set(value) {
            field = value
            invalidate()
        }

    var activeColor: Int = UIConfiguration.instance.tintColor

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Maps distances from 6 down to 0 onto a fill level from 0 to 1
        val scaledDistance = max(0f, (6f - approxDistance) / 6f)

        val barWidth = barWidthFraction * width
        val totalBarWidth = barCount * barWidth
        // The five bars take half the width and the four gaps share the rest; a width of 100 gives
        // 10 px bars spaced 12.5 px apart.
        val spaceBetween = (width - totalBarWidth) / (barCount - 1)
        val minBarHeight = barHeightFraction * height
        val barHeightStep = (height - minBarHeight) / (barCount - 1)

        val isLeftToRight = resources.configuration.layoutDirection == LAYOUT_DIRECTION_LTR

        for (i in 0 until barCount) {
            // barIndex sets each bar's height and colour while i sets its position, so in
            // right-to-left layouts the tallest bar is drawn leftmost.
            val barIndex = if (isLeftToRight) i.toFloat() else (barCount - i - 1).toFloat()

            val paint = Paint().apply {
                // A bar with index k lights when the level exceeds k/5. For example, distance 3
                // gives a level of 0.5, which lights bars 0, 1 and 2.
                color = if (scaledDistance > barIndex / barCount) activeColor else 0x33000000
            }

            val left = i * (barWidth + spaceBetween)
            // top is the bar's height measured up from the bottom: a quarter of the view for the
            // shortest bar, rising in equal steps to the full height.
            val top = minBarHeight + barIndex * barHeightStep
            canvas!!.drawRect(RectF(left, height - top, left + barWidth, height.toFloat()), paint)
        }
    }
}
