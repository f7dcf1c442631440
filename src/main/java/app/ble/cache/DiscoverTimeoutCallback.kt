package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import org.jdeferred2.DoneCallback
import org.jdeferred2.android.AndroidDeferredObject

class DiscoverTimeoutCallback(
        private val gattManager: BleDevice,
        private val promise: AndroidDeferredObject<*, DeviceError, *>,
        private val request: TaskScope
        ): DoneCallback<Unit>
{
    override fun onDone(result: Unit?)
    {
        // Rejects promise with Timeout only while it is pending; otherwise the timeout does
        // nothing.
        if (promise.isPending)
        {
            promise.reject(DeviceError.Timeout)
        }
    }
}
