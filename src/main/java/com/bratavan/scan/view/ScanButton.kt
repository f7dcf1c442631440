/*
 * Builds a round button from three stacked children: a ring that can pulse, a white disc that
 * shrinks while pressed, and a progress image that fades in and rotates. Touch events drive the
 * press animation, setBlinking pulses the ring in the app-wide tint, and setInProgress hides the
 * ring behind the rotating image. Blinking can't start while progress is shown, and starting
 * progress stops it. Each change animates from the current property value, so a reversal partway
 * through continues from where the animation had reached.
 */
package com.bratavan.scan.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import com.bratavan.duluxcz.android.R.drawable as DrawableIds
import app.navigation.UIConfiguration

/**
 * A round button with a white inner disc, an outer ring that can blink, and a
 * spinning progress overlay.
 */
class ScanButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val innerView: View
    private val blinkRing: View
    private val progressView: View
    /**
     * The rotation of the progress image. A new one replaces it on each activation, and it is
     * cleared once the image has faded out.
     */
    var spinAnimator: Animator? = null
    private var blinkAnimator: Animator? = null
    private var blinking = false
    var inProgress = false
        private set
    private var touched = false
    private val outerCircleStroke: ShapeDrawable

    init {
        val density = context.resources.displayMetrics
        val strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, density)
        // Half of the stroke extends past the oval's bounds, so both ovals are inset by that half,
        // rounded up; a 1.5 px stroke gives an inset of 1.
        val innerInset = Math.ceil(strokeWidth * 0.5).toInt()

        val outerCircleFill = ShapeDrawable(OvalShape())
        outerCircleFill.paint.color = 0x14000000
        outerCircleFill.paint.style = Paint.Style.FILL
        background = InsetDrawable(outerCircleFill, innerInset, innerInset, innerInset, innerInset)

        outerCircleStroke = ShapeDrawable(OvalShape())
        outerCircleStroke.paint.color = Color.WHITE
        outerCircleStroke.paint.strokeWidth = strokeWidth
        outerCircleStroke.paint.style = Paint.Style.STROKE

        blinkRing = View(context)
        blinkRing.background = InsetDrawable(outerCircleStroke, innerInset, innerInset, innerInset, innerInset)
        blinkRing.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        blinkRing.alpha = 0.7f
        // Children draw in the order they are added: ring first, then disc, then the progress
        // image on top.
        addView(blinkRing)

        val innerCircle = ShapeDrawable(OvalShape())
        innerCircle.paint.color = Color.WHITE
        innerCircle.paint.style = Paint.Style.FILL
        innerView = View(context)
        val innerPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, density).toInt()
        val innerParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        innerParams.setMargins(innerPadding, innerPadding, innerPadding, innerPadding)
        innerView.layoutParams = innerParams
        innerView.background = innerCircle
        addView(innerView)

        progressView = View(context)
        progressView.setBackgroundResource(DrawableIds.scan_progress)
        progressView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Stays invisible until setInProgress(true) fades it in.
        progressView.alpha = 0f
        addView(progressView)
    }

    private fun setTouched(isTouched: Boolean) {
        if (isTouched == touched) return
        touched = isTouched

        val scale = if (isTouched) 0.95f else 1.0f
        val alpha = if (isTouched) 0.8f else 1.0f

        val scaleDown = AnimatorSet()
        // Animators given a single value start from the current scale and alpha, so releasing
        // during the press animation grows the disc back from wherever it had got to.
        scaleDown.play(ObjectAnimator.ofFloat(innerView, SCALE_X, scale))
            .with(ObjectAnimator.ofFloat(innerView, SCALE_Y, scale))
            .with(ObjectAnimator.ofFloat(innerView, ALPHA, alpha))
        scaleDown.duration = 300
        scaleDown.interpolator = AccelerateDecelerateInterpolator()
        scaleDown.start()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // super still runs so click handling happens. Returning true for down, up and cancel keeps
        // the rest of the gesture coming to this view even when super would decline it.
        val handled = super.onTouchEvent(event)
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> { setTouched(true); return true }
            MotionEvent.ACTION_UP -> { setTouched(false); return true }
            MotionEvent.ACTION_CANCEL -> { setTouched(false); return true }
        }
        return handled
    }

    fun setBlinking(blink: Boolean) {
        if (blink == blinking) return
        // Turning blinking off is still allowed while in progress; setInProgress relies on this.
        if (inProgress && blink) return

        blinking = blink
        outerCircleStroke.paint.color = if (blink) UIConfiguration.instance.tintColor else Color.WHITE
        outerCircleStroke.invalidateSelf()

        if (blink) {
            val pulse = ObjectAnimator.ofFloat(blinkRing, ALPHA, 0.7f, 0.2f)
            // REVERSE fades from 0.7 to 0.2 and back, 1.4 s per round trip.
            pulse.repeatCount = 100000
            pulse.duration = 700
            pulse.repeatMode = ValueAnimator.REVERSE
            pulse.start()
            blinkAnimator = pulse
        } else {
            blinkAnimator?.end()
            blinkAnimator = null
            // end() leaves the ring at the pulse's last value, 0.2: it goes back to its resting 0.7.
            blinkRing.alpha = 0.7f
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            // Fades the whole button to full or half opacity over 200 ms, starting from its
            // current alpha.
            val anim = ObjectAnimator.ofFloat(this, ALPHA, 1.0f)
            anim.duration = 200
            anim.start()
        } else {
            val anim = ObjectAnimator.ofFloat(this, ALPHA, 0.5f)
            anim.duration = 200
            anim.start()
        }
    }

    fun setInProgress(active: Boolean) {
        if (active == inProgress) return
        inProgress = active
        if (active) {
            // inProgress is already true at this point, so this call can only stop blinking.
            setBlinking(false)
            // A spin still running from a progress that is fading out is ended, not left running.
            spinAnimator?.end()
            // One full turn every 500 ms at constant speed, repeating until ended.
            val rotateAnim = ObjectAnimator.ofFloat(progressView, ROTATION, 0f, 360f)
            rotateAnim.duration = 500
            rotateAnim.interpolator = LinearInterpolator()
            rotateAnim.repeatCount = ValueAnimator.INFINITE
            rotateAnim.start()
            spinAnimator = rotateAnim
        }
        // Hides the ring beneath the progress image, or brings it back at alpha 1 when progress
        // ends.
        val hideBlinkAnim = ObjectAnimator.ofFloat(blinkRing, ALPHA, if (active) 0f else 1f)
        hideBlinkAnim.duration = 100
        hideBlinkAnim.start()

        val progressAnim = ObjectAnimator.ofFloat(progressView, ALPHA, if (active) 1f else 0f)
        progressAnim.duration = 100
        progressAnim.addListener(object : android.animation.AnimatorListenerAdapter() {
            // inProgress is read when the fade ends, so if progress is turned back on within the
            // 100 ms fade, the new rotation keeps running.
            override fun onAnimationEnd(animation: Animator) {
                // Stop the rotation once the progress indicator has faded out
                if (!inProgress) {
                    spinAnimator?.end()
                    spinAnimator = null
                }
            }
        })
        progressAnim.start()
    }
}
