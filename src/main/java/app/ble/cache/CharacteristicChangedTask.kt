package app.ble.cache

import android.bluetooth.BluetoothGattCharacteristic

class CharacteristicChangedTask(private val callback: GattCallbackAdapter, private val characteristic: BluetoothGattCharacteristic):
        Runnable
{
    override fun run()
    {
        // With no registered listeners this falls back to an empty list, so the notification is
        // dropped.
        val callbacks = callback.manager.notifyCallbacks[characteristic.uuid] ?: ArrayList()
        for (listener in callbacks)
        {
            listener.invoke(characteristic.value)
        }
    }
}
