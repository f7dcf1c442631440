/*
 * Turns a single tap on a sliding frame into a click; claiming onDown keeps the tap's later events
 * coming.
 */
package app.ui.projectedit

import android.view.GestureDetector
import android.view.MotionEvent

class TapListener(private val view : SlideActionHolder.SlidingFrameLayout) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        view.performClick()
        return true
    }
}
