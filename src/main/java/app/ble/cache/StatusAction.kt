package app.ble.cache

import app.scan.device.DeviceError

class StatusAction<D, D_OUT, F_OUT, P_OUT>(private val device: ColorSensorDevice):
        g.a.k<Unit, Unit, DeviceError, Unit>
{
    override fun a(result: Unit?): g.a.r<Unit, DeviceError, Unit>
    {
        device.logTag

        // Continues with the device's ready promise; the incoming result is ignored.
        return device.getReadyPromise()
    }
}
