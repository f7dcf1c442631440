// Stand-in for the overflow pager indicator view (cz.intik.overflowindicator, not served): one dot
// per page of the attached RecyclerView, the selected page's dot drawn larger and opaque. Only the
// members the app calls.
package cz.intik.overflowindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class OverflowPagerIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs) {

    var pageCount = 0
        private set
    var selectedPage = 0
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val dot = 8 * resources.displayMetrics.density

    /** Counts the pages of the list's adapter now and whenever its data changes. */
    fun attachToRecyclerView(recyclerView: RecyclerView) {
        val adapter = recyclerView.adapter ?: return
        val update = { pageCount = adapter.itemCount; selectedPage = selectedPage.coerceIn(0, maxOf(0, pageCount - 1)); invalidate() }
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = update()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = update()
        })
        update()
    }

    fun onPageSelected(position: Int) {
        selectedPage = position
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val start = (width - pageCount * dot * 2) / 2 + dot
        // Every page gets its own dot here. The library instead shows a limited window of dots,
        // shrinking the ones at the edges, once there are too many pages to fit.
        for (i in 0 until pageCount) {
            paint.alpha = if (i == selectedPage) 255 else 120
            canvas.drawCircle(start + i * dot * 2, height / 2f, if (i == selectedPage) dot / 2 else dot / 3, paint)
        }
    }
}
