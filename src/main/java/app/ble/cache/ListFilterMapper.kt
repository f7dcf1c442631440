package app.ble.cache

import app.color.ColorProvider
import org.jdeferred2.DoneFilter

class ListFilterMapper(private val filter: ColorProvider):
        DoneFilter<List<ColorProvider>, List<ColorProvider>>
{
    override fun filterDone(list: List<ColorProvider>): List<ColorProvider>
    {
        // Appends the filter illuminant, e.g. [A, B] becomes [A, B, filter].
        return list + filter
    }
}
