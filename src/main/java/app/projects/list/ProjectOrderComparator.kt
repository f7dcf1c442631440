/*
 * Puts projects with larger updated values first; ties also count as preceding.
 */
package app.projects.list

import app.auth.ObservableList
import app.project.sync.Project

class ProjectOrderComparator : ObservableList.Ordering<Project> {

    override fun precedes(lhs: Project, rhs: Project): Boolean {
        return lhs.updated >= rhs.updated
    }
}
