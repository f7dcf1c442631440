/*
 * Settles a pending characteristic read on the handler thread. The deferred stored under the
 * characteristic's UUID is removed and then resolved with the value on GATT success, or rejected
 * with Unreachable otherwise. A successful read also records activity, even when no deferred is
 * waiting.
 */
package app.ble.cache

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import app.scan.device.DeviceError

class CharacteristicReadTask(
        private val callback: GattCallbackAdapter,
        private val characteristic: BluetoothGattCharacteristic,
        private val status: Int
        ): Runnable
{
    override fun run()
    {
        val deferred = callback.manager.readDeferred[characteristic.uuid]

        if (deferred != null)
        {
            callback.manager.readDeferred.remove(characteristic.uuid)

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                deferred.resolve(characteristic.value)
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
