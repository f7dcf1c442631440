/*
 * One entry of BleDevice.pendingQueue. Invoking it starts the wrapped operation, and its done and
 * fail callbacks settle the caller's deferred and advance the queue.
 */
package app.ble.cache

import app.scan.device.DeviceError
import app.util.asV2
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

internal class QueuedOperation(val device: BleDevice,
                               val operation: () -> Promise<Unit, DeviceError, Unit>,
                               val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) : () -> Unit {

    override fun invoke() {
        // asV2 turns the jdeferred v1 promise into a v2 one, so the v2 callback classes below can
        // be attached.
        val promise = operation().asV2()

        // Handlers attach only after operation() runs, so the operation starts when this task is
        // invoked, not when it is built.
        promise.done(QueuedOperationDone(this))
        promise.fail(QueuedOperationFailed(this))
    }
}
