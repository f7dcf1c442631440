package app.projects.list

import com.google.firebase.database.DatabaseError
import org.jdeferred.FailFilter

object ExceptionWrapFunction : FailFilter<Exception, DatabaseError> {

    /**
     * Turns any Exception into a DatabaseError so it fits createProject's failure type.
     */
    override fun filterFail(result: Exception?): DatabaseError {
        return DatabaseError.fromException(result)
    }
}
