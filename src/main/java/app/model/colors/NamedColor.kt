package app.model.colors

import app.color.Illuminant
import app.color.LabColor
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/// Represents a color name/lab color combination used for JSON serialization
class NamedColor {
    /// name of the color
    @Expose
    @SerializedName("name")
    val name: String = ""

    /// lab color information (L*a*b* space)
    @Expose
    @SerializedName("base")
    val base: LabColor = LabColor(93.5822469211506, -0.486690686600399, 2.22246630705834, Illuminant.D50_2)
}
