/*
 * Pipe step that ignores its input and waits on device.readyPromise as it stands when the step
 * runs.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise

class StatusAction(private val device: NitroNixDevice):
        DonePipe<Unit, Unit, DeviceError, Unit>
{
    override fun pipeDone(result: Unit?): Promise<Unit, DeviceError, Unit>
    {
        return device.readyPromise
    }
}
