/*
 * Adds one measured colour to the end of a colour list as a step in a jdeferred promise chain.
 */
package app.ble.cache

import app.color.ColorProvider
import org.jdeferred2.DoneFilter

class AppendColorStep(private val color: ColorProvider):
        DoneFilter<List<ColorProvider>, List<ColorProvider>>
{
    override fun filterDone(list: List<ColorProvider>): List<ColorProvider>
    {
        // Appends the measured color, e.g. [A, B] becomes [A, B, color].
        return list + color
    }
}
