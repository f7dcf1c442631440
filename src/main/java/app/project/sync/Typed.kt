/*
 * Lets a synced object report which ProjectItem type it holds.
 */
package app.project.sync

import com.bratavan.projects.model.ProjectItem

interface Typed {
    fun type(): ProjectItem.ProjectType
}
