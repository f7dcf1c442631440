/*
 * Runs when the auth promise resolves and sets the fragment's project list query from
 * Project.queryByOwner with the user's uid.
 */
package app.projects.list

import app.project.sync.Project
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.DoneCallback

class UserLoadedCallback internal constructor(private val fragment: ProjectsListFragment) : DoneCallback<FirebaseUser> {

    override fun onDone(user: FirebaseUser) {
        fragment.items.setQuery(Project.queryByOwner(user.uid))
    }
}
