/*
 * Done callback for a combined user-and-project result: it saves a ProjectItem for the project,
 * the user's uid and the match, then updates the project's date and Lab colors and pushes it.
 */
package app.main.handlers

import app.color.contrast.ColorMatch
import app.project.sync.ColorItem
import app.project.sync.Project
import com.bratavan.projects.model.ProjectItem
import com.google.firebase.auth.FirebaseUser
import org.jdeferred2.DoneCallback
import org.jdeferred2.multiple.MultipleResults2
import java.util.Date

class ProjectCreateCallback<D>(
    private val projectId: String,
    private val match: ColorMatch) : DoneCallback<D>
{
    override fun onDone(result: D)
    {
        // The casts expect a MultipleResults2 with the user at index 0 and the project at index 1.
        val values = result as MultipleResults2<*, *>
        val user = values.get(0).result as FirebaseUser
        val project = values.get(1).result as Project
        
        // save the new project item
        ProjectItem(projectId, user.uid, ColorItem(match)).save()
        
        // add the color match to the project and save it
        project.updated = Date()
        // A match without a color or Lab value still updates and pushes the project.
        match.color?.lab?.let { project.addColor(it) }
        project.push()
    }
}
