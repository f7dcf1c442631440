package app.ble.cache

import app.scan.device.DeviceError
import app.util.asV2
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

internal class SubscribeTask(val cache: BleDevice,
                             val source: () -> Promise<Unit, DeviceError, Unit>,
                             val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) : () -> Unit {

    override fun invoke() {
        val promise = source().asV2()

        // Handlers attach only after source() runs, so the subscription starts when this task is
        // invoked, not when it is built.
        promise.done(ScanSuccessCallback(this))
        promise.fail(ScanFailureCallback(this))
    }
}
