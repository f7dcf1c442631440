package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError

class DiscoverTimeoutCallback<D>(
        private val gattManager: BleDevice,
        private val promise: g.a.a.e_2<*, DeviceError, *>,
        private val request: TaskScope
        ): g.a.i<Unit>
{
    override fun onDone(result: Unit?)
    {
        // Passes Timeout to promise.b only when promise.a() holds; otherwise the timeout does
        // nothing.
        if (promise.a())
        {
            "Discover services timeout. Path: ${request.labels}"
            promise.b(DeviceError.Timeout)
        }
    }
}
