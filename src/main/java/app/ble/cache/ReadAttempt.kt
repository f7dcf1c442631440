/*
 * One try of a retried characteristic read. Extending Lambda with arity 1 and implementing the
 * function type gives it the shape that BleDevice.retryOperation casts its attempt to.
 */
package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import kotlin.jvm.internal.Lambda
import org.jdeferred.Promise

/**
 * A single attempt of reading the characteristic of [owner]
 */
class ReadAttempt(val owner: ReadWithTimeout) : Lambda<Promise<ByteArray, DeviceError, Unit>?>(1),
    (TaskScope) -> Promise<ByteArray, DeviceError, Unit>? {

    /**
     * A null return is treated by retryOperation as a NotConnected failure.
     */
    override fun invoke(scope: TaskScope): Promise<ByteArray, DeviceError, Unit>? {
        // Each attempt reads under the scope it is given, not owner.path, so every retry has its
        // own context.
        return owner.manager.readCharacteristicFor(scope, owner.characteristic)
    }

}
