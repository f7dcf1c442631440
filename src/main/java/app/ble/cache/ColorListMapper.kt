package app.ble.cache

import app.auth.color.Illuminant
import app.auth.color.ScanResult
import kotlin.jvm.internal.Ref

class ColorListMapper<D, D_OUT>(private val device: ColorSensorDevice, private val colorsRef: Ref.ObjectRef<String?>):
        g.a.j<List<Illuminant>, ScanResult>
{
    override fun a(colors: List<Illuminant>): ScanResult
    {
        // Each illuminant becomes a measurement; the third field is always null, the fourth comes
        // from colorsRef.
        return ScanResult(device.model, colors.map { it.toMeasurement() }, null, colorsRef.element)
    }
}
