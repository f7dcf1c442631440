/*
 * Undoes one NotifySetupCallback subscription when its scope finishes. The owner's listener is
 * dropped from the callbacks for that UUID, and once none remain the entry is removed and
 * notifications are switched off on the characteristic.
 */
package app.ble.cache

import android.bluetooth.BluetoothGattCharacteristic
import org.jdeferred2.DoneCallback

class NotifyCleanupCallback(
        private val owner: NotifySetupCallback,
        private val characteristic: BluetoothGattCharacteristic
        ):
        DoneCallback<Unit> {

    override fun onDone(result: Unit?)
    {
        // Remove callback
        val callbacks = owner.manager
                .notifyCallbacks[owner.uuids.uuid]
                ?.filterNot { listener -> listener == owner.listener }
                ?: emptyList()

        // An absent entry also counts as empty, so notifications are still turned off.
        if (callbacks.isEmpty())
        {
            owner.manager.notifyCallbacks.remove(owner.uuids.uuid)
            // Disable the characteristic
            owner.manager.gatt?.setCharacteristicNotification(characteristic, false)
        }
        else
        {
            owner.manager.notifyCallbacks[owner.uuids.uuid] = ArrayList(callbacks)
        }
    }
}
