/*
 * Bridges Android's BluetoothGattCallback to manager's handler. Each callback is wrapped in a task
 * that carries the status and values it received, and that task is posted, so all handling runs on
 * the handler's thread rather than on the binder thread that delivers the callback. Because the
 * handler runs posted tasks in order, results arrive in the order the system reported them.
 */
package app.ble.cache

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

class GattCallbackAdapter(val manager: BleDevice): BluetoothGattCallback()
{
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic)
    {
        // The task keeps the characteristic's value as it was
        // when the callback fired.
        manager.handler.post(CharacteristicChangedTask(this, characteristic))
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)
    {
        manager.handler.post(CharacteristicReadTask(this, characteristic, status))
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int)
    {
        manager.handler.post(CharacteristicWriteTask(this, characteristic, status))
    }

    /**
     * Posting keeps connection changes in order with the read and write results that share the
     * same handler.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int)
    {
        manager.handler.post(ConnectionStateTask(this, status, newState, gatt))
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int)
    {
        manager.handler.post(DescriptorWriteTask(this, descriptor, status))
    }

    /**
     * gatt is nullable here, and the task never uses it.
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int)
    {
        manager.handler.post(RssiReadTask(this, status, rssi))
    }

    /**
     * The task reads gatt.services only when it runs, whereas the changed-characteristic task
     * copies its value at once.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int)
    {
        manager.handler.post(ServicesDiscoveredTask(this, status, gatt))
    }
}
