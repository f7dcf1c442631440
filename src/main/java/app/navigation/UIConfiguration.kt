/*
 * UI settings read from the "UI" config section, with the tint colour given as hex and fonts
 * loaded from app assets.
 */
package app.navigation

import android.graphics.Color
import android.graphics.Typeface
import app.auth.App
import app.auth.AppConfigLoader
import com.google.gson.annotations.SerializedName

class UIConfiguration {
    companion object {
        /**
         * Loaded on first access and then reused for the rest of the process.
         */
        val instance: UIConfiguration by lazy {
            AppConfigLoader.readConfigValue("UI", UIConfiguration::class.java)
        }
    }

    @SerializedName("TintColor")
    val tintColorHex = "#0000FF"

    /**
     * Fonts are read from assets at construction, which requires the application to be available
     * by then.
     */
    val regularTypeface: Typeface = Typeface.createFromAsset(App.requireApplication().assets, "fonts/Default-Regular.ttf")
    val boldTypeface: Typeface = Typeface.createFromAsset(App.requireApplication().assets, "fonts/Default-Bold.ttf")

    val tintColor: Int
        get() = Color.parseColor(tintColorHex)

    val tintHsvColor: Int
        get(): Int {
            val hsv = floatArrayOf(0f, 0f, 0f)
            Color.colorToHSV(tintColor, hsv)
            // Keeps the tint's hue but fixes saturation and value. For example, #0000FF keeps hue
            // 240 and becomes a near-white pale blue.
            hsv[1] = 0.015f
            hsv[2] = 0.970f

            return Color.HSVToColor(hsv)
        }
}
