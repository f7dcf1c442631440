package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred2.DoneCallback
import org.jdeferred2.android.AndroidDeferredObject

class DiscoverTimeoutCallback(
        private val promise: AndroidDeferredObject<*, DeviceError, *>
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
