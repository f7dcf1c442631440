package app.projects.list

import com.google.firebase.database.DatabaseError
import g.a.m

object ExceptionWrapFunction : m<Exception, DatabaseError> {

    /**
     * Turns any Exception into a DatabaseError so it fits snapAndReload's failure type.
     */
    override fun a(result: Exception?): DatabaseError {
        return DatabaseError.fromException(result)
    }
}
