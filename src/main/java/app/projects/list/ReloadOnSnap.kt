package app.projects.list

import app.auth.FirebaseSync
import com.google.firebase.auth.FirebaseUser
import g.a.k
import g.a.r

class ReloadOnSnap(
        private val fragment: ProjectsListFragment
) : k<Unit, FirebaseUser, Exception, Unit> {

    /**
     * Ignores the scroll result and continues with the current auth promise.
     */
    override fun a(result: Unit): r<FirebaseUser, Exception, Unit> {
        return FirebaseSync.instance.authPromise
    }
}
