/*
 * Connects a single Firebase value read to the fetch promise: the snapshot is mapped with
 * Project.parser, and both a missing node and a cancelled read reject with Unit.
 */
package app.project.sync

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.jdeferred.impl.DeferredObject

class ProjectValueListener (val task: DeferredObject<Project, Unit, Unit>) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val project = Project.parser.map(snapshot)
        when {
            project != null -> task.resolve(project)
            else -> task.reject(Unit)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        task.reject(Unit)
    }

}
