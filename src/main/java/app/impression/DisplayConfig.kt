/*
 * Gson-mapped display settings for the delta number and indicator. A field keeps its default value
 * when its key is missing.
 */
package app.impression

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DisplayConfig {
    @Expose
    @SerializedName("DeltaNumberEnabled")
    var deltaNumberEnabled: Boolean = false

    /**
     * Gson sets these val fields through reflection, even though Kotlin code cannot reassign them.
     */
    @Expose
    @SerializedName("DeltaIndicatorEnabled")
    val deltaIndicatorEnabled: Boolean = true

    @Expose
    @SerializedName("DeltaIndicatorGreen")
    val deltaIndicatorGreen: Double = 2.5

    @Expose
    @SerializedName("DeltaIndicatorOrange")
    val deltaIndicatorOrange: Double = 5.0
}
