/*
 * Subscribes a listener to notifications once service discovery completes. It finds the
 * characteristic through manager.gatt, appends the listener to notifyCallbacks, enables
 * notification locally, and writes the enable value to the client configuration descriptor. It
 * then hooks NotifyCleanupCallback to the scope's done promise.
 */
package app.ble.cache

import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import app.auth.TaskScope
import app.util.asV2
import org.jdeferred2.DoneCallback

class NotifySetupCallback(
        val manager: BleDevice,
        val uuids: CacheKey,
        val listener: (ByteArray) -> Unit,
        val path: TaskScope
        ):
        DoneCallback<List<BluetoothGattService>>
{
    override fun onDone(services: List<BluetoothGattService>)
    {
        val characteristic = manager.gatt?.getService(uuids.service)?.getCharacteristic(uuids.uuid)
        val gatt = manager.gatt

        // With no gatt or no characteristic, nothing is registered and no cleanup is scheduled.
        if (gatt != null && characteristic != null)
        {
            // Add callback
            val callbacks = manager.notifyCallbacks[uuids.uuid] ?: mutableListOf()
            callbacks.add(listener)
            manager.notifyCallbacks[uuids.uuid] = callbacks

            // Enable the characteristic
            gatt.setCharacteristicNotification(characteristic, true)

            // Write descriptor
            val descriptor = characteristic.getDescriptor(BleDevice.clientConfigUuid)
            // Without the descriptor the listener stays registered, but the enable value is never
            // written to the peripheral.
            if (descriptor != null)
            {
                manager.writeDescriptor(
                        path,
                        descriptor,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }

            // Undo the subscription once the scope completes
            path.done.asV2().done(NotifyCleanupCallback(this, characteristic))
        }
    }
}
