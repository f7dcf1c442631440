/*
 * Wraps a ColorMatch, serialized under key "m", and reports itself as a COLOR project item.
 */
package app.project.sync

import app.color.contrast.ColorMatch
import com.bratavan.projects.model.ProjectItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ColorItem(@Expose @SerializedName("m") var color: ColorMatch) : Typed {
    override fun type() = ProjectItem.ProjectType.COLOR
}
