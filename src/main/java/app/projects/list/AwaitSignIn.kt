package app.projects.list

import app.auth.FirebaseSync
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.DonePipe
import org.jdeferred.Promise

class AwaitSignIn : DonePipe<Unit, FirebaseUser, Exception, Unit> {

    /**
     * Ignores the scroll result and continues with the current auth promise.
     */
    override fun pipeDone(result: Unit): Promise<FirebaseUser, Exception, Unit> {
        return FirebaseSync.instance.authPromise
    }
}
