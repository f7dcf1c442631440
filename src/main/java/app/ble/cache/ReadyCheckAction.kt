package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.scan.device.DeviceState

class ReadyCheckAction<D, D_OUT, F_OUT, P_OUT>(private val device: ColorSensorDevice, private val request: TaskScope):
        g.a.k<Unit, Unit, DeviceError, Unit>
{
    override fun a(result: Unit?): g.a.r<Unit, DeviceError, Unit>
    {
        // Only a Ready device reads its battery; in any other state a fresh deferred is returned
        // after being given Unit.
        return if (device.state == DeviceState.Ready)
        {
            device.readBattery(request)
        }
        else
        {
            val deferred = g.a.a.e_2<Unit, DeviceError, Unit>()
            deferred.c(Unit)
            deferred
        }
    }
}
