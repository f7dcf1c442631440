/*
 * Pipe step that records the serial number in serialNumberRef, where ColorListMapper later reads
 * it, and then continues with next, a promise supplied in advance rather than built from the
 * serial.
 */
package app.ble.cache

import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise

class SerialNumberAction(
        private val device: NitroNixDevice,
        private val serialNumberRef: Ref.ObjectRef<String?>,
        private val next: Promise<String?, DeviceError, Unit>
        ): DonePipe<String, String?, DeviceError, Unit>
{
    override fun pipeDone(serialNumber: String): Promise<String?, DeviceError, Unit>
    {
        serialNumberRef.element = serialNumber
        device.logTag

        return next
    }
}
