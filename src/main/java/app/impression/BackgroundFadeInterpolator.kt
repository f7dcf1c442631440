/*
 * Path interpolator that also sets the fragment's background alpha on every frame from raw,
 * uneased progress: 1 − input when fadeIn is true, input otherwise.
 */
package app.impression

import android.view.animation.PathInterpolator

class BackgroundFadeInterpolator(private val fragment: ImpressionFragment,
    private val fadeIn: Boolean, x1: Float, y1: Float, x2: Float, y2: Float

) : PathInterpolator(x1, y1, x2, y2) {

    override fun getInterpolation(input: Float): Float {
        fragment.background.alpha = if (fadeIn) (1f - input) else input
        return super.getInterpolation(input)
    }
}
