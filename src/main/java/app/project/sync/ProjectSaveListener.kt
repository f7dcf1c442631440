/*
 * Settles the promise returned by Project.push when the Firebase write completes: it rejects with
 * the DatabaseError itself on failure and otherwise resolves with the saved project.
 */
package app.project.sync

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import org.jdeferred.impl.DeferredObject

// Classes for listening to firebase database actions
internal class ProjectSaveListener (val project: Project, val promise: DeferredObject<Project, DatabaseError, Void>) : DatabaseReference.CompletionListener {
    override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
        when {
            error != null -> promise.reject(error)
            else -> promise.resolve(project)
        }
    }
}
