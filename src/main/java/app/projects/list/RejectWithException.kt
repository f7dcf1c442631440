/*
 * Failure step after the scroll in createProject: turns a rejected scroll into an already rejected
 * promise holding a plain Exception.
 */
package app.projects.list

import com.google.firebase.auth.FirebaseUser
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object RejectWithException : FailPipe<Unit, FirebaseUser, Exception, Unit> {

    override fun pipeFail(result: Unit?): Promise<FirebaseUser, Exception, Unit> {
        val deferred = DeferredObject<FirebaseUser, Exception, Unit>()
        deferred.reject(Exception())

        return deferred
    }
}
