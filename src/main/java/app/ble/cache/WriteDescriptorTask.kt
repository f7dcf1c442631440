/*
 * Wraps a descriptor write in a callable, so the write starts only when invoked. Each invocation
 * calls writeDescriptorFor with the stored scope, descriptor and bytes, issuing a new write.
 */
package app.ble.cache

import android.bluetooth.BluetoothGattDescriptor
import app.auth.TaskScope
import app.scan.device.DeviceError
import org.jdeferred.Promise

internal class WriteDescriptorTask(private val cache: BleDevice,
                                   private val path: TaskScope,
                                   private val descriptor: BluetoothGattDescriptor,
                                   private val value: ByteArray) : () -> Promise<Unit, DeviceError, Unit> {

    override fun invoke(): Promise<Unit, DeviceError, Unit> = cache.writeDescriptorFor(path, descriptor, value)
}
