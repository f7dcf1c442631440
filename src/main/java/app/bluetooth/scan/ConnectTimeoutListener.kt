/*
 * Fires when a timeout promise resolves. If the connect deferred is still pending, it disconnects
 * the native device, clears its activation deferred and rejects with Timeout; otherwise it does
 * nothing.
 */
package app.bluetooth.scan

import app.scan.device.DeviceError
import org.jdeferred2.DoneCallback
import org.jdeferred2.impl.DeferredObject

class ConnectTimeoutListener<D>(
    private val device: NixDevice,
    private val callback: DeferredObject<*, DeviceError, *>
) : DoneCallback<D> {
    override fun onDone(result: D?) {
        if (callback.isPending) {
            device.nativeDevice?.disconnect()
            device.activationDeferred = null
            callback.reject(DeviceError.Timeout)
        }
    }
}
