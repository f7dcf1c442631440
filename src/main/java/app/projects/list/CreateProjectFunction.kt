/*
 * Done step of createProject: builds and pushes a Project from the user's uid, schedules the
 * progress-done signal 800 ms later, and returns the project.
 */
package app.projects.list

import app.project.sync.Project
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.DoneFilter

class CreateProjectFunction internal constructor(
        val fragment: ProjectsListFragment
) : DoneFilter<FirebaseUser, Project> {

    override fun filterDone(user: FirebaseUser): Project {
        val project = Project(user.uid)
        project.push()

        fragment.handler.postDelayed(ProgressDoneRunnable(this), 800)

        return project
    }
}
