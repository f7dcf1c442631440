/*
 * Holds the app's shared fallback colours, reached through the single current instance.
 */
package app.color

/**
 * The colours the app draws with where a project gives none; current is the palette in use.
 */
class ColorPalette {

    companion object {
        /**
         * Created once when the companion first loads, and shared by every caller.
         */
        val current = ColorPalette()
    }

    /**
     * The colour of a project with no colours yet.
     */
    val defaultColor: LabColor = RgbColor.defaultColor().toLab()
}
