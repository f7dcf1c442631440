/*
 * Settles the pending service discovery on the handler thread: success resolves it with gatt's
 * services, and failure rejects it with Unreachable.
 */
package app.ble.cache

import android.bluetooth.BluetoothGatt
import app.scan.device.DeviceError

class ServicesDiscoveredTask(
        private val callback: GattCallbackAdapter,
        private val status: Int,
        private val gatt: BluetoothGatt
    ): Runnable
{
    override fun run()
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            val deferred = callback.manager.discoverDeferred

            if (deferred != null)
            {
                deferred.resolve(gatt.services)
            }
        }
        else
        {
            callback.manager
                    .discoverDeferred
                    ?.reject(DeviceError.Unreachable)
        }

        // Cleared either way, so a repeated callback finds nothing left to settle.
        callback.manager.discoverDeferred = null
    }
}
