/*
 * Callable that, when invoked, queues a one-byte characteristic write through
 * enqueueCharacteristic: 0xFF when enable is true, 0x00 when false. A new array is built on each
 * call.
 */
package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import org.jdeferred.Promise

internal class WriteValueTask(private val cache: BleDevice,
                              private val path: TaskScope,
                              private val key: CacheKey,
                              private val enable: Boolean) : () -> Promise<Unit, DeviceError, Unit> {

    override fun invoke(): Promise<Unit, DeviceError, Unit> {
        val bytes = when {
            enable -> byteArrayOf(0xFF.toByte())
            else -> byteArrayOf(0x00.toByte())
        }

        return cache.enqueueCharacteristic(path, key, bytes)
    }
}
