package app.ble.cache

import app.color.ColorProvider
import app.color.Observation
import kotlin.jvm.internal.Ref
import org.jdeferred2.DoneFilter

class ColorListMapper(private val device: NitroNixDevice, private val serialNumberRef: Ref.ObjectRef<String?>):
        DoneFilter<List<ColorProvider>, Observation>
{
    override fun filterDone(colors: List<ColorProvider>): Observation
    {
        // Each illuminant becomes a measurement; the third field is always null, the fourth comes
        // from serialNumberRef.
        return Observation(device.type, colors.map { it.toLab() }, null, serialNumberRef.element)
    }
}
