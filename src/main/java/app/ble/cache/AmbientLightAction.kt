package app.ble.cache

import app.auth.TaskScope
import app.auth.color.Illuminant
import app.scan.device.DeviceError

class AmbientLightAction<D, D_OUT, F_OUT, P_OUT>(private val device: ColorSensorDevice, private val request: TaskScope, private val colors: Set<Illuminant>):
        g.a.k<DoubleArray, List<Illuminant>, DeviceError, Unit>
{
    override fun a(xyzValues: DoubleArray?): g.a.r<List<Illuminant>, DeviceError, Unit>
    {
        // A null reading counts as 0.0. E.g. 0.4 + 0.5 + 0.2 = 1.1, which exceeds 1.
        val xyz = xyzValues?.sum() ?: 0.0

        // Above 1 the device is pulsed and AmbientLight is passed to promise.b instead of
        // scanning.
        if (xyz > 1)
        {
            device.logTag
            device.sendPulses(device.getSoftwareRevision(), listOf(50L, 50L, 50L))
            val promise = g.a.a.e_2<List<Illuminant>, DeviceError, Unit>()
            promise.b(DeviceError.AmbientLight)

            return promise
        }
        else
        {
            return device.scanIlluminants(request, colors.toList())
        }
    }
}
