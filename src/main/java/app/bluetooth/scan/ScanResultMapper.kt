/*
 * Wraps a resolved scan result, cast to a list of color providers, into an Observation. The
 * Observation carries the device type, each provider's Lab value and the serial number.
 */
package app.bluetooth.scan

import app.color.ColorProvider
import app.color.Observation
import org.jdeferred2.DoneFilter

class ScanResultMapper<D, D_OUT>(private val device: NixDevice, private val serialNumber: String) :
    DoneFilter<D, D_OUT> {
    override fun filterDone(result: D?): D_OUT {
        @Suppress("UNCHECKED_CAST")
        return Observation(
            device.type,
            (result as List<ColorProvider>).map { it.toLab() },
            null,
            serialNumber
        ) as D_OUT
    }
}
