package app.ble.cache

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import app.scan.device.DeviceError

class ConnectionStateTask(
        private val callback: GattCallbackAdapter,
        private val status: Int,
        private val newState: Int,
        private val gatt: BluetoothGatt
        ): Runnable
{
    override fun run()
    {
        // On success the new state settles the pending connect; the request is then cleared for
        // any state.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            when (newState)
            {
                BluetoothProfile.STATE_CONNECTED ->
                {
                    // gatt is stored before resolving so continuations see a connected manager.
                    callback.manager.gatt = gatt

                    // Connection established: resolve the pending connect request.
                    callback.manager.connectDeferred?.resolve(Unit)
                }
                BluetoothProfile.STATE_DISCONNECTED ->
                {
                    callback.manager.gatt = null
                    callback.manager.connectDeferred?.reject(DeviceError.Unreachable)
                }
            }

            // Cleared after every successful state change, so a later event cannot settle the same
            // request twice.
            callback.manager.connectDeferred = null
        }
        else
        {
            // On failure only a disconnect rejects the request, clears it and tells the owner the
            // link is lost; a failed connected report changes nothing.
            when (newState)
            {
                BluetoothProfile.STATE_DISCONNECTED ->
                {
                    callback.manager.connectDeferred?.reject(DeviceError.Unreachable)
                    callback.manager.connectDeferred = null
                    callback.manager.listener?.onLinkLost(callback.manager)
                }
            }
        }
    }
}
