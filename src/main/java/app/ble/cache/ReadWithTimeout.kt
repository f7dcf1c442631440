package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.util.asV1
import kotlin.jvm.internal.Lambda
import org.jdeferred.Promise

/**
 * Our retry-able chain of steps for reading the given [characteristic]
 */
class ReadWithTimeout(
    val manager: BleDevice,
    val path: TaskScope,
    val characteristic: CacheKey
) :
    Lambda<Promise<ByteArray, DeviceError, Unit>?>(0),
    () -> Promise<ByteArray, DeviceError, Unit>? {

    override fun invoke(): Promise<ByteArray, DeviceError, Unit>? {
        // Each retry runs one ReadAttempt under path; OPERATION_TIMEOUT is passed to retryOperation
        // unchanged.
        return manager.retryOperation(
            path,
            ReadAttempt(this),
            BleDevice.OPERATION_TIMEOUT
        ).asV1()
    }

}
