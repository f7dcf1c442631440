/*
 * A touch on a page's overlay closes an open project list and is consumed. With the list closed,
 * the touch is not consumed.
 */
package app.projects.list

import android.view.MotionEvent
import android.view.View
import app.projects.list.ProjectsSlideFragment.ProjectHolder

class OverlayTouchListener(val holder: ProjectHolder) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (holder.fragment.listVisible) {
            holder.fragment.setListVisible(false)
            return true
        }
        return false
    }
}
