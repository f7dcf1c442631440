/*
 * When the timeout promise resolves while the scan deferred is still pending, clears the device's
 * scan deferred and rejects with Timeout. Scans that have already settled are left unchanged.
 */
package app.bluetooth.scan

import app.scan.device.DeviceError
import org.jdeferred2.DoneCallback
import org.jdeferred2.impl.DeferredObject

class ScanTimeoutListener<S>(
    private val device: NixDevice,
    private val callback: DeferredObject<*, DeviceError, *>
) : DoneCallback<S> {
    override fun onDone(result: S?) {
        if (callback.isPending) {
            device.scanDeferred = null
            callback.reject(DeviceError.Timeout)
        }
    }
}
