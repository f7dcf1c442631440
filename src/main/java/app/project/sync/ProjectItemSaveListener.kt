/*
 * Settles a ProjectItem save promise when a Firebase write finishes: a database error rejects it
 * with an Exception carrying the error message, and otherwise it resolves with the item.
 */
package app.project.sync

import com.bratavan.projects.model.ProjectItem
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import org.jdeferred.impl.DeferredObject

internal class ProjectItemSaveListener (val item: ProjectItem,
                                        val promise: DeferredObject<ProjectItem, Exception, Void>) : DatabaseReference.CompletionListener {
    override fun onComplete(error: DatabaseError?, ref: DatabaseReference) {
        when {
            error != null -> promise.reject(Exception(error.message))
            else -> promise.resolve(item)
        }
    }
}
