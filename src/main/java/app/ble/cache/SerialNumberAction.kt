package app.ble.cache

import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref

class SerialNumberAction<D, D_OUT, F_OUT, P_OUT>(
        private val device: ColorSensorDevice,
        private val serialNumberRef: Ref.ObjectRef<String?>,
        private val next: g.a.r<String, DeviceError, Unit>
        ): g.a.k<String, String, DeviceError, Unit>
{
    override fun a(serialNumber: String): g.a.r<String, DeviceError, Unit>
    {
        // Keeps the serial in the shared ref for other steps; the prebuilt next step is returned
        // unchanged.
        serialNumberRef.element = serialNumber
        device.logTag

        return next
    }
}
