package app.ble.cache

import android.bluetooth.BluetoothGattCharacteristic

class CharacteristicChangedTask(private val callback: GattCallbackAdapter, private val characteristic: BluetoothGattCharacteristic):
        Runnable
{
    // Taken now: a later notification overwrites the characteristic's value before this task runs
    private val value = characteristic.value

    override fun run()
    {
        // With no registered listeners this falls back to an empty list, so the notification is
        // dropped.
        val callbacks = callback.manager.notifyCallbacks[characteristic.uuid] ?: ArrayList()
        for (listener in callbacks)
        {
            listener.invoke(value)
        }
    }
}
