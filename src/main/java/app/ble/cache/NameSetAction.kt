/*
 * Pipe step that authorizes the device with the name held in nameRef and the incoming string.
 */
package app.ble.cache

import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise

class NameSetAction(private val device: NitroNixDevice, private val nameRef: Ref.ObjectRef<String?>):
        DonePipe<String?, Unit, DeviceError, Unit>
{
    override fun pipeDone(p: String?): Promise<Unit, DeviceError, Unit>
    {
        device.logTag
        // nameRef must be filled before this step runs, or the !! throws.
        return device.authorizeDevice(nameRef.element!!, p)
    }
}
