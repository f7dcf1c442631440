/*
 * Once the promise resolves, posts a HideListTask to the presenter's handler after 100 ms.
 */
package app.projects.list

import org.jdeferred.DoneCallback

class DoneListener(val presenter: ProjectsListFragment) : DoneCallback<Unit> {
    override fun onDone(result: Unit) {
        presenter.handler.postDelayed(HideListTask(this), 100)
    }
}
