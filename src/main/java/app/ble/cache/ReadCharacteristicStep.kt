package app.ble.cache

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import app.auth.TaskScope
import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

/**
 * Issues a single read of [characteristic] and stores the value in the cache once it arrives.
 */
class ReadCharacteristicStep(
    val manager: BleDevice,
    val characteristic: CacheKey,
    val path: TaskScope
) :
    DonePipe<List<BluetoothGattService>, ByteArray, DeviceError, Unit> {

    override fun pipeDone(services: List<BluetoothGattService>): Promise<ByteArray, DeviceError, Unit> {
        // a read of the same characteristic that is already registered shares its deferred
        val piped =
            manager.readDeferred[characteristic.uuid]
                ?: AndroidDeferredObject<ByteArray, DeviceError, Unit>()

        // Null when there is no GATT or when the service or the characteristic is missing.
        val charact: BluetoothGattCharacteristic? =
            manager.gatt?.getService(characteristic.service)?.getCharacteristic(characteristic.uuid)

        val gatt = manager.gatt
        // No GATT fails with NotConnected; a missing characteristic fails with NotSupported, which
        // StatusMapper can turn into a null result.
        if (gatt == null) {
            piped.reject(DeviceError.NotConnected)
        } else if (null == charact) {
            piped.reject(DeviceError.NotSupported)
        } else {
            // Registered under the UUID so that a read of the same characteristic started
            // meanwhile shares this deferred.
            manager.readDeferred[characteristic.uuid] = piped
            // When path is done, a still pending read is rejected with Timeout.
            path.done.then(ReadTimeoutHandler(this, piped))
            gatt.readCharacteristic(charact)
        }

        // Attached on every branch, but CacheWriter runs only on success, so a rejected read
        // writes nothing.
        piped.then(CacheWriter(this))
        return piped
    }

}
