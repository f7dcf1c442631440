/*
 * Stores a successfully read RSSI on the manager and notifies its listener; a failed read leaves
 * the old value and notifies nobody.
 */
package app.ble.cache

import android.bluetooth.BluetoothGatt

class RssiReadTask(
        private val callback: GattCallbackAdapter,
        private val status: Int,
        private val rssi: Int
        ): Runnable
{
    override fun run()
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            callback.manager.rssi = rssi
            callback.manager.listener?.onRssiUpdated(callback.manager)
        }
    }
}
