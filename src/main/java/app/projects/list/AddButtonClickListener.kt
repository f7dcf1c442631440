/*
 * Forwards a tap on the fragment's add button to its onAddItem callback, but only while a project
 * is selected.
 */
package app.projects.list

import android.view.View

class AddButtonClickListener(private val fragment: ProjectListFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        val selectedProject = this.fragment.selectedProject
        if (selectedProject != null) {
            this.fragment.onAddItem?.invoke(selectedProject)
        }
    }
}
