/*
 * A CoordinatorLayout that, while userInteractionEnabled is false, intercepts every touch so none
 * of its children receive it.
 */
package app.navigation

import android.content.Context
import android.view.MotionEvent
import androidx.coordinatorlayout.widget.CoordinatorLayout

open class TouchBlockingLayout(context: Context) : CoordinatorLayout(context) {
    var userInteractionEnabled = true

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true makes this layout take the gesture from its children. While enabled,
        // children get touches as usual.
        return !userInteractionEnabled
    }
}
