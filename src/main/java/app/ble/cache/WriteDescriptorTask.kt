package app.ble.cache

import android.bluetooth.BluetoothGattDescriptor
import app.auth.TaskScope

internal class WriteDescriptorTask(private val cache: BleDevice,
                                   private val path: TaskScope,
                                   private val descriptor: BluetoothGattDescriptor,
                                   private val value: ByteArray) : () -> Any {

    /**
     * The descriptor write runs only when invoked, and writeDescriptorFor's result is returned
     * unchanged.
     */
    override fun invoke(): Any = cache.writeDescriptorFor(path, descriptor, value)
}
