package app.projects.list

import app.projects.list.ProjectsSlideFragment.ProjectHolder

class SaveActiveProjectTask(val holder: ProjectHolder) : Runnable {
    override fun run() {
        val context = holder.fragment.context
        // The holder may have been detached or the fragment removed during the post delay; nothing
        // is then saved.
        if (holder.isAttached && context != null) {
            val preferences = getProjectPreferences(context)
            preferences.edit()
                    .putString(
                            holder.fragment.activeProjectKey,
                            holder.selectedProject?.key ?: "")
                    .apply()
            // the page in view is the active one, also when it came in without a scroll (a project
            // added or deleted before it)
            holder.fragment.activePage = holder
            val projectsView = holder.projectsView
            projectsView.showProject(holder.selectedProject)
            projectsView.setLoading(true, false)
            projectsView.adapter.register()
            if (holder.fragment.loadingActive) {
                holder.fragment.setLoadingActive(false, true)
            }
        }
    }
}
