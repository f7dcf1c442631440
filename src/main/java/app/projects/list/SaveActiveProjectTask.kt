package app.projects.list

import app.projects.list.ProjectsSlideFragment.ProjectHolder

class SaveActiveProjectTask(val holder: ProjectHolder) : Runnable {
    override fun run() {
        val context = holder.fragment.l()
        // The holder may have been detached or the fragment removed during the post delay; nothing
        // is then saved.
        if (holder.isAttached && context != null) {
            val preferences = ProjectPreferences.getProjectPreferences(context)
            preferences.edit()
                    .putString(
                            holder.fragment.activeProjectKey,
                            holder.selectedProject?.key ?: "")
                    .apply()
            val projectsView = holder.projectsView
            projectsView.setSelectedProject(holder.selectedProject)
            projectsView.setLoading(true, false)
            projectsView.adapter.register()
            if (holder.fragment.loadingActive) {
                holder.fragment.setLoadingActive(false, true)
            }
        }
    }
}
