package app.ui.projectedit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import app.navigation.UIConfiguration

/**
 * The round check indicator a row shows in selection mode: a ring in the tint colour, filled when
 * checked.
 */
class CheckIndicator(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = UIConfiguration.instance.tintColor
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.resources.displayMetrics)
    }

    /**
     * 0 draws the bare ring, 1 the full disc.
     */
    private var fill = 0f

    fun setChecked(checked: Boolean, animate: Boolean) {
        val target = if (checked) 1f else 0f
        if (animate) {
            ValueAnimator.ofFloat(fill, target).apply {
                duration = 200
                addUpdateListener { fill = it.animatedValue as Float; invalidate() }
                start()
            }
        } else {
            fill = target
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val radius = Math.min(width, height) * 0.5f - paint.strokeWidth
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(width * 0.5f, height * 0.5f, radius, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(width * 0.5f, height * 0.5f, radius * fill, paint)
    }
}
