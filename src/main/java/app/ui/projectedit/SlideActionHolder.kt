/*
 * Wraps a collection card in a frame that can slide the card right to reveal a check indicator at
 * the left, for use as a RecyclerView row. create builds the frame and adds the card before the
 * holder is constructed. setOpen moves the card, and while it is open the frame takes all touches,
 * so a tap clicks the frame instead of reaching the card.
 */
package app.ui.projectedit

import android.animation.ObjectAnimator
import android.content.Context
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import app.impression.CollectionCardView

class SlideActionHolder private constructor(private val container : SlideActionHolder.SlidingFrameLayout, val content : CollectionCardView) : RecyclerView.ViewHolder(container) {

    val indicator = CheckIndicator(container.context)
    companion object {
        fun create(content : CollectionCardView) : SlideActionHolder {
            val container = SlidingFrameLayout(content.context)
            container.addView(content)
            return SlideActionHolder(container, content)
        }
    }
    private val maxOffset : Int
    private var isOpen : Boolean

    init {
        maxOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, container.resources.displayMetrics).toInt()
        // Starts true so that setOpen(false, false) below passes its guard and places the card at
        // 0.
        isOpen = true
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23f, container.resources.displayMetrics).toInt()
        val startMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, container.resources.displayMetrics).toInt()
        // The left margin centers the indicator between 5dp and 50dp: at density 1, (50 + 5 - 23)
        // / 2 = 16px, so it spans 16 to 39, centered at 27.5.
        container.addView(indicator, FrameLayout.LayoutParams(size, size, Gravity.CENTER_VERTICAL or Gravity.LEFT).apply { setMargins((maxOffset + startMargin - size) / 2, 0, 0, 0) })
        setOpen(false, false)
    }

    fun setOpen(open : Boolean, animated: Boolean)  {
        if (open == isOpen) return
        val targetX = if (open) maxOffset.toFloat() else 0f
        isOpen = open
        container.interceptTouch = open
        if (animated) {
            ObjectAnimator.ofFloat(content, View.TRANSLATION_X, targetX).apply { duration = 200 }.start()
        } else {
            content.translationX = targetX
        }
    }

    class SlidingFrameLayout(context: Context?) : FrameLayout(context) {

        var interceptTouch = false
        private val gestureDetector = GestureDetector(context, TapListener(this))

        override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            return interceptTouch
        }

        override fun onTouchEvent(ev: MotionEvent?): Boolean {
            return gestureDetector.onTouchEvent(ev)
        }
    }
}
