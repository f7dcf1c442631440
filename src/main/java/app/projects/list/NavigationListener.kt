/*
 * Routes the page's navigation events to the slide fragment. Back closes an open project list and
 * consumes the event, and otherwise lets it pass. Up toggles the list open or closed.
 */
package app.projects.list

import app.projects.list.ProjectsSlideFragment.ProjectHolder
import app.navigation.NavigationFragment

class NavigationListener(val holder: ProjectHolder) : NavigationFragment.NavigationListener {
    override fun onBackPressed(navigationFragment: NavigationFragment): Boolean {
        if (holder.fragment.listVisible) {
            holder.fragment.setListVisible(false)
            return true
        }
        return false
    }

    override fun onNavigateUp(navigationFragment: NavigationFragment) {
        holder.fragment.apply {
            setListVisible(!listVisible)
        }
    }
}
