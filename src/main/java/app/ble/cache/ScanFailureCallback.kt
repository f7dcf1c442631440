package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred2.FailCallback

internal class ScanFailureCallback(private val owner: SubscribeTask) : FailCallback<DeviceError> {
    override fun onFail(o: DeviceError) {
        // The queue advances on failure too, so one failed task does not hold back later ones.
        owner.deferred.reject(o)
        owner.cache.pendingQueue.remove()
        owner.cache.processQueue()
    }
}
