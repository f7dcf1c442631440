/*
 * Draws an eight-sided outline, rebuilt for the current size on every draw, with a short tinted
 * stroke that sweeps along it. Changes to the tint, the appearance or the enabled flag all go
 * through refreshAppearance, which sets both paints and starts or stops the animator. The animator
 * drives lineProgress, and onDraw turns that progress into a dash pattern.
 */
package com.bratavan.scan.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.max
import kotlin.math.min

import app.scan.device.DeviceState
import app.navigation.UIConfiguration

/**
 * Draws a tinted outline shape with an optional dashed segment that sweeps around
 * it while spinning.
 */
class NixView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class Appearance {
        FILLED,
        BORDERED,
        SPINNING
    }

    // Driven by ObjectAnimator through its "lineProgress" setter
    var lineProgress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Set by setSpinning(true) and cleared by setSpinning(false); setSpinning checks whether it is
     * null so that a repeated call does nothing.
     */
    private var spinAnimator: ObjectAnimator? = null

    private val dashPaint = Paint().apply {
        style = Paint.Style.STROKE
        setColor(Color.BLACK)
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, resources.displayMetrics)
        isAntiAlias = true
    }

    private val outlinePaint = Paint().apply {
        style = Paint.Style.STROKE
        setColor(Color.BLACK)
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, resources.displayMetrics)
        isAntiAlias = true
    }

    var tintColor: Int = UIConfiguration.instance.tintColor
        set(value) {
            field = value
            refreshAppearance()
        }

    var appearance: Appearance = Appearance.BORDERED
        set(value) {
            // Equal values are ignored, so setting the same appearance again doesn't restart the
            // spin or redraw.
            if (field != value) {
                field = value
                refreshAppearance()
            }
        }

    init {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        refreshAppearance()
    }

    private fun setSpinning(spinning: Boolean) {
        if (spinning == (spinAnimator != null)) return

        if (spinning) {
            // ObjectAnimator resolves "lineProgress" to this view's setter, so each frame sets a
            // value between 0 and 1 and triggers a redraw. With repeatCount 100 the sweep runs 101
            // times, 2.5 s each.
            val anim = ObjectAnimator.ofFloat(this, "lineProgress", 0f, 1f)
            anim.duration = 2500L
            anim.repeatCount = 100
            anim.start()
            spinAnimator = anim
        } else {
            spinAnimator?.end()
            spinAnimator = null
        }
    }

    // Outline defined in a 25x20 box, scaled and centred inside the stroke inset
    val shapePath: Path
        get() {
            // Only half the stroke extends past the path, so insetting by the full stroke width
            // keeps the outline inside the view.
            val s = outlinePaint.strokeWidth
            val w = width - 2 * s
            val h = height - 2 * s
            val path = Path().apply {
                moveTo(7.11f, 0f)
                lineTo(17.89f, 0f)
                lineTo(23.54f, 4.41f)
                lineTo(25f, 8.98f)
                lineTo(14.73f, 19.59f)
                lineTo(10.27f, 19.59f)
                lineTo(0f, 8.98f)
                lineTo(1.46f, 4.41f)
                close()
            }
            // The tighter axis sets a uniform scale and the shape is centred on the other axis.
            // For example, a 100x100 view with a 3 px stroke gives w = h = 94 and scale =
            // min(3.76, 4.7) = 3.76. That makes a 94x75.2 shape, moved down by 9.4 and then
            // shifted by 3 on both axes.
            val scale = min(w / 25f, h / 20f)
            val fitMatrix = Matrix().apply {
                preScale(scale, scale)
                postTranslate((w - 25f * scale) / 2f, (h - 20f * scale) / 2f)
            }
            path.transform(fitMatrix)
            val translation = Matrix().apply { setTranslate(s, s) }
            path.transform(translation)
            return path
        }

    fun refreshAppearance() {
        // When disabled, both paints use translucent black (alpha 0x33), whatever tintColor is.
        val tint = if (isEnabled) tintColor else 0x33000000
        val isBordered = appearance == Appearance.BORDERED || appearance == Appearance.SPINNING
        dashPaint.setColor(tint)
        // While spinning, the outline stays faint, so only the moving dash carries the tint.
        outlinePaint.setColor(if (appearance == Appearance.SPINNING) 0x33000000 else tint)
        outlinePaint.style = if (isBordered) Paint.Style.STROKE else Paint.Style.FILL_AND_STROKE

        if (appearance == Appearance.SPINNING) {
            setSpinning(true)
        } else {
            setSpinning(false)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return

        val shape = shapePath
        canvas.drawPath(shape, outlinePaint)

        // forceClosed counts the closing edge, so the dash can travel the whole loop.
        val measure = PathMeasure(shape, true)
        val length = measure.length

        // The head runs half a loop ahead before the tail starts. Progress 0.2 gives 0 to 0.3, 0.5
        // gives 0.25 to 0.75, and 1 gives start = end = 1, an empty segment.
        val mappedProgress = lineProgress * 1.5f
        val pathStart = max(0f, mappedProgress - 0.5f)
        val pathEnd = min(1f, mappedProgress)

        // Dash pattern that shows only the part of the outline between pathStart and pathEnd
        val d1 = pathStart * length
        val d2 = (pathEnd - pathStart) * length
        val leadingDash = 0f
        val d3 = (1f - pathEnd) * length
        // The intervals alternate on and off: an empty dash, a gap of d1, a dash of d2 and a gap
        // of d3. They add up to the path length, so the pattern covers the loop exactly once.
        dashPaint.pathEffect = DashPathEffect(floatArrayOf(leadingDash, d1, d2, d3), 0f)
        canvas.drawPath(shape, dashPaint)
    }

    fun setAppearanceFromDeviceState(deviceState: DeviceState?) {
        // Setting isEnabled first refreshes the paints with the old appearance; the appearance
        // setter refreshes again only if the appearance changes. A null state counts as
        // Disconnected and gives BORDERED.
        isEnabled = deviceState == DeviceState.Connecting || deviceState == DeviceState.Ready
        val deviceStateOrDefault = deviceState ?: DeviceState.Disconnected
        when (deviceStateOrDefault) {
            DeviceState.Connecting -> appearance = Appearance.SPINNING
            DeviceState.Ready -> appearance = Appearance.FILLED
            else -> appearance = Appearance.BORDERED
        }
    }

    /**
     * Keeps the translucent disabled colour in step with the enabled flag.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        refreshAppearance()
    }
}
