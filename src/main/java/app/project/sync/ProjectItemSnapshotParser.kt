/*
 * Maps a Firebase snapshot to a ProjectItem by turning the raw value into a JSON tree, binding it
 * with ProjectItem's Gson, and then copying the node key into id.
 */
package app.project.sync

import app.auth.ObservableList
import com.bratavan.projects.model.ProjectItem
import com.google.firebase.database.DataSnapshot

class ProjectItemSnapshotParser : ObservableList.Mapping<ProjectItem> {
    override fun map(snapshot: DataSnapshot): ProjectItem {
        val jsonElement = ProjectItem.gson.toJsonTree(snapshot.value)
        val projectItem =  ProjectItem.gson.fromJson(jsonElement, ProjectItem::class.java)
        projectItem.id = snapshot.key!!
        return projectItem
    }

}
