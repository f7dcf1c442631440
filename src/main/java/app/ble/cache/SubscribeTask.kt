package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

internal class SubscribeTask(val cache: BleDevice,
                             val source: () -> Promise<Unit, DeviceError, Unit>,
                             val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) : () -> Unit {

    override fun invoke() {
        val promise = source()

        // Handlers attach only after source() runs, so the subscription starts when this task is
        // invoked, not when it is built.
        promise.done(SubscribeDoneHandler(this))
        promise.fail(SubscribeFailHandler(this))
    }
}
