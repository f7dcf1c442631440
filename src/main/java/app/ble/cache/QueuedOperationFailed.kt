/*
 * Failure path of a queued operation: passes the error to the caller, then starts the next entry.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred2.FailCallback

internal class QueuedOperationFailed(private val owner: QueuedOperation) : FailCallback<DeviceError> {
    override fun onFail(error: DeviceError) {
        // The queue advances on failure too, so one failed task does not hold back later ones.
        owner.deferred.reject(error)
        owner.device.pendingQueue.remove()
        owner.device.processQueue()
    }
}
