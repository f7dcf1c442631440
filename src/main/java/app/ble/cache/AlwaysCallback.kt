package app.ble.cache

import app.auth.color.ScanResult
import app.scan.device.DeviceError

class AlwaysCallback<D, F>(private val promise: g.a.a.e_2<Unit, DeviceError, Unit>):
        g.a.a_2<ScanResult, DeviceError>
{
    /**
     * Runs whether the scan resolved or rejected; both outcomes pass Unit to promise.c.
     */
    override fun onAlways(state: g.a.r.a_2, resolved: ScanResult?, rejected: DeviceError?)
    {
        promise.c(Unit)
    }
}
