package app.projects.list

import g.a.i

class DoneListener<D>(val presenter: ProjectsListFragment) : i<Unit> {
    override fun onDone(result: Unit) {
        // Hides the list 100 ms after completion, using the presenter's handler.
        presenter.handler.postDelayed(HideLoadingTask(this), 100)
    }
}
