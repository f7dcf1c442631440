package app.project.sync

import app.auth.ObservableList
import com.google.firebase.database.DataSnapshot

class ProjectSnapshotParser : ObservableList.Mapping<Project> {
    /**
     * The raw snapshot value is turned into a JSON tree before binding; the node key is not part
     * of the value, so it is set separately.
     * A node that does not exist has a null value and maps to null.
     */
    override fun map(snapshot: DataSnapshot): Project? {
        val jsonElement = Project.gson.toJsonTree(snapshot.value)
        val project =  Project.gson.fromJson(jsonElement, Project::class.java)
                ?: return null
        project.key = snapshot.key
        return project
    }
}
