package app.ble.cache

import app.auth.TaskScope

internal class WriteValueTask(private val cache: BleDevice,
                              private val path: TaskScope,
                              private val key: CacheKey,
                              private val enable: Boolean) : () -> Any {

    override fun invoke(): Any {
        // A single byte is written: 0xFF when enabled and 0x00 otherwise. No other value is ever
        // sent.
        val bytes = when {
            enable -> byteArrayOf(0xFF.toByte())
            else -> byteArrayOf(0x00.toByte())
        }

        return cache.enqueueCharacteristic(path, key, bytes)
    }
}
