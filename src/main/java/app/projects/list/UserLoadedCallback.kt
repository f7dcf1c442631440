package app.projects.list

import app.project.sync.Project
import com.google.firebase.auth.FirebaseUser
import g.a.i

class UserLoadedCallback internal constructor(private val fragment: ProjectsListFragment) : i<FirebaseUser> {

    override fun onDone(user: FirebaseUser) {
        // Limits the list to projects owned by this user.
        fragment.items.setQuery(Project.queryByOwner(user.uid))
    }
}
