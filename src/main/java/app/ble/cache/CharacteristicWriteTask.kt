/*
 * Settles the oldest pending write for a characteristic on the handler thread. writeDeferred keeps
 * a list per UUID, and its first entry is taken, then resolved on GATT success or rejected with
 * Unreachable otherwise. A success records activity even when nothing waits.
 */
package app.ble.cache

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import app.scan.device.DeviceError

class CharacteristicWriteTask(
        private val callback: GattCallbackAdapter,
        private val characteristic: BluetoothGattCharacteristic,
        private val status: Int
    ): Runnable
{
    override fun run()
    {
        val deferreds = callback.manager.writeDeferred[characteristic.uuid]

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
