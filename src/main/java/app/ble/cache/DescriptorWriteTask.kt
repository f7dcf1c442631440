/*
 * Runs on the handler thread after a descriptor write and settles the matching queued write. GATT
 * success resolves it with Unit, and any other status rejects it with Unreachable.
 */
package app.ble.cache

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import app.scan.device.DeviceError

class DescriptorWriteTask(
        private val callback: GattCallbackAdapter,
        private val descriptor: BluetoothGattDescriptor,
        private val status: Int
    ): Runnable
{
    override fun run()
    {
        // Shares writeDeferred with characteristic writes, keyed by descriptor UUID; the oldest
        // pending deferred is settled first.
        val deferreds = callback.manager.writeDeferred[descriptor.uuid]

        // An absent or empty list means nobody is waiting, but a successful status still records
        // activity below.
        if (deferreds != null && deferreds.size > 0)
        {
            val deferred = deferreds.removeAt(0)

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                deferred.resolve(Unit)
            }
            else
            {
                deferred.reject(DeviceError.Unreachable)
            }
        }

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            callback.manager.updateLastActivity()
        }
    }
}
