/*
 * Links scrolling of the RecyclerView it is attached to with the presenter. Each scroll moves the
 * slide carousel to the presenter's fractional position and updates item alphas. A drag rejects
 * the pending scroll promise, reaching idle resolves it, and either way the promise is cleared.
 */
package app.projects.list

import androidx.recyclerview.widget.RecyclerView

class SlideScrollListener(val presenter: ProjectsListFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        presenter.progressListener?.also {
            (it as ProjectsSlideFragment).scrollToOffset(presenter.getCurrentPosition())
        }
        presenter.updateItemAlphas()
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            presenter.pendingPromise?.reject(Unit)
            presenter.pendingPromise = null
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
            presenter.pendingPromise?.resolve(Unit)
            presenter.pendingPromise = null
        }
    }
}
