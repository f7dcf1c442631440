/*
 * Smooth scroller for ProjectsLayoutManager that stops its target card with its start edge
 * scrollOffset pixels right of the left padding, which centres the card.
 */
package app.projects.list

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class CenteringScroller(private val layoutManager: ProjectsListFragment.ProjectsLayoutManager, context: Context?) : LinearSmoothScroller(context) {

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Milliseconds per pixel: at 480 dpi this gives 0.1875 ms, so a 1000 px scroll takes about
        // 188 ms.
        return 90f / displayMetrics.densityDpi
    }

    override fun calculateDxToMakeVisible(view: View, snap: Int): Int {
        val helper = getLayoutManager()

        if (helper != null && helper.canScrollHorizontally()) {
            val params = view.layoutParams as RecyclerView.LayoutParams

            val viewStart = helper.getDecoratedLeft(view) - params.leftMargin

            val viewEnd = helper.getDecoratedRight(view) + params.rightMargin

            val boxStart = helper.paddingLeft

            // Snap -1 aligns the start edges, then scrollOffset shifts the target right: with
            // padding 0, start at 900 and offset 315, dx is -900 + 315 = -585.
            return layoutManager.scrollOffset + calculateDtToFit(viewStart, viewEnd, boxStart, helper.width - helper.paddingRight, -1)
        }

        return layoutManager.scrollOffset
    }

}
