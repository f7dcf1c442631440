package app.projects.list

class HideListTask(val listener: DoneListener) : Runnable {
    /**
     * Does nothing when the presenter has no progress listener.
     */
    override fun run() {
        (listener.presenter.progressListener as ProjectsSlideFragment?)?.setListVisible(false)
    }
}
