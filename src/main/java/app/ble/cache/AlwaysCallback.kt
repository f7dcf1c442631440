package app.ble.cache

import app.color.Observation
import app.scan.device.DeviceError
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject

class AlwaysCallback(private val promise: AndroidDeferredObject<Unit, DeviceError, Unit>):
        org.jdeferred2.AlwaysCallback<Observation, DeviceError>
{
    /**
     * Runs whether the scan resolved or rejected; both outcomes resolve promise with Unit.
     */
    override fun onAlways(state: Promise.State, resolved: Observation?, rejected: DeviceError?)
    {
        promise.resolve(Unit)
    }
}
