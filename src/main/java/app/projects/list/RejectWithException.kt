package app.projects.list

import com.google.firebase.auth.FirebaseUser
import g.a.a.e_2
import g.a.n
import g.a.r

object RejectWithException : n<Unit, FirebaseUser, Exception, Unit> {

    /**
     * A fresh deferred handed a bare Exception, matching the Exception type ExceptionWrapFunction
     * takes.
     */
    override fun a(result: Unit?): r<FirebaseUser, Exception, Unit> {
        val deferred = e_2<FirebaseUser, Exception, Unit>()
        deferred.b(Exception())

        return deferred
    }
}
