/*
 * Ends a view transition by removing the temporary overlay. The animated view is taken out of its
 * layout, the layout is removed from its group, the saved size is written back into the original
 * layout params, and the view is put back in place of child. Translation, scale and alpha are then
 * reset to their defaults.
 */
package app.navigation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.util.AndroidUtils

class ViewTransitionEndListener(
    private val layout: FrameLayout,
    private val view: View,
    private val group: ViewGroup,
    private val originalLayoutParams: ViewGroup.LayoutParams,
    private val originalWidth: Int,
    private val originalHeight: Int,
    private val child: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // The view must leave the overlay first, because a view that still has a parent cannot be
        // inserted elsewhere.
        layout.removeView(view)
        group.removeView(layout)
        // Size is restored before replaceView, so the view comes back with its original
        // dimensions.
        originalLayoutParams.width = originalWidth
        originalLayoutParams.height = originalHeight
        AndroidUtils.replaceView(child, view, originalLayoutParams)
        // Reset so the view does not keep the animation's final offset, scale or fade.
        view.translationX = 0f
        view.translationY = 0f
        view.scaleX = 1f
        view.scaleY = 1f
        view.alpha = 1f
    }
}
