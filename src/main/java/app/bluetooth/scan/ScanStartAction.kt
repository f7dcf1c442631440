/*
 * Chains a scan after a preceding promise resolves. It ignores that promise's result and returns
 * the device's scan promise for the given task scope and illuminant set, with the flag argument
 * set to true.
 */
package app.bluetooth.scan

import app.auth.TaskScope
import app.color.Illuminant
import app.color.LabColor
import app.scan.device.DeviceError
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise

class ScanStartAction<D>(
    private val device: NixDevice,
    private val path: TaskScope,
    private val types: Set<Illuminant>
) : DonePipe<D, List<LabColor>, DeviceError, Unit> {
    override fun pipeDone(result: D?): Promise<List<LabColor>, DeviceError, Unit> {
        return device.scanWithIlluminants(path, types, true)
    }
}
