package app.ble.cache

import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref

class NameSetAction<D, D_OUT, F_OUT, P_OUT>(private val device: ColorSensorDevice, private val nameRef: Ref.ObjectRef<String?>):
        g.a.k<String, Unit, DeviceError, Unit>
{
    override fun a(p: String): g.a.r<Unit, DeviceError, Unit>
    {
        device.logTag
        // nameRef must be set by an earlier step; a null name throws here.
        return device.authorizeDevice(nameRef.element!!, p)
    }
}
