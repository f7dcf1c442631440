/*
 * Tells the fragment's progress listener, if set, that progress ended unanimated.
 */
package app.projects.list

class ProgressDoneRunnable internal constructor(
        private val creator: CreateProjectFunction
) : Runnable {

    override fun run() {
        creator.fragment.progressListener?.onDone(false)
    }
}
