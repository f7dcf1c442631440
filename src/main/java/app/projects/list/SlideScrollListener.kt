package app.projects.list

import androidx.recyclerview.widget.RecyclerView
import g.a.b.m

class SlideScrollListener(val presenter: ProjectsListFragment) : RecyclerView.n() {

    override fun a(recyclerView: RecyclerView, dx: Int, dy: Int) {
        presenter.progressListener?.also {
            (it as ProjectsSlideFragment).scrollToOffset(presenter.currentPosition)
        }
        presenter.updateItemAlphas()
    }

    override fun a(recyclerView: RecyclerView, state: Int) {
        // A drag and an idle state each settle the pending promise at most once, then clear it so
        // a later scroll state cannot settle it again.
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            (presenter.pendingPromise as m?)?.b(Unit)
            presenter.pendingPromise = null
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
            (presenter.pendingPromise as m?)?.c(Unit)
            presenter.pendingPromise = null
        }
    }
}
