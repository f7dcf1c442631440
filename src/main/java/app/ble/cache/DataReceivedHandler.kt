/*
 * Notification listener that, for each data it receives, runs cancelable before resolving promise
 * with those bytes.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred2.android.AndroidDeferredObject

class DataReceivedHandler(
        private val cancelable: () -> Unit,
        private val promise: AndroidDeferredObject<ByteArray, DeviceError, Unit>
        ): (ByteArray) -> Unit
{
    override fun invoke(data: ByteArray)
    {
        cancelable()
        promise.resolve(data)
    }
}
