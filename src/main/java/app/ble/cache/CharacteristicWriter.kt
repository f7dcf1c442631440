/*
 * Writes one byte array to a GATT characteristic as the done-step of a promise chain, and returns
 * a deferred for that write. The deferred is registered under the characteristic UUID in the
 * cache's writeDeferred map. This class only rejects it: when the characteristic is missing, when
 * the write fails to start, or when the scope times out.
 */
package app.ble.cache

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import app.auth.TaskScope
import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

internal class CharacteristicWriter(
        val cache: BleDevice,
        private val key: CacheKey,
        val cancel: () -> Any?,
        val path: TaskScope,
        private val value: ByteArray) : DonePipe<List<BluetoothGattService>, Unit, DeviceError, Unit> {

    override fun pipeDone(services: List<BluetoothGattService>): Promise<Unit, DeviceError, Unit> {
        cache.updateLastActivity()

        val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
        val gatt = cache.gatt
        // The services argument is unused; lookup goes through the current gatt, so a null gatt,
        // service or characteristic all end in NotConnected.
        val characteristic = gatt?.getService(key.service)?.getCharacteristic(key.uuid)

        // Attached before any reject, so cancel() also runs on the early NotConnected and
        // Unreachable paths.
        deferred.always(WriteCompleteHandler(this))

        if (gatt == null || characteristic == null) {
            android.util.Log.d(cache.logTag, "Write to unknown characteristic ${key.uuid}. Path: ${path.labels}")
            deferred.reject(DeviceError.NotConnected)
            return deferred
        }

        val promises = cache.writeDeferred.getOrPut(key.uuid) { mutableListOf() }
        promises.add(deferred)

        // If the scope's done promise resolves while this write is still pending, the write is
        // rejected as Timeout.
        path.done.done(WriteTimeoutHandler(this, deferred))

        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = value

        // A false return means the write never started. The deferred leaves the list and is rejected
        // as Unreachable.
        if (!gatt.writeCharacteristic(characteristic)) {
            android.util.Log.d(cache.logTag, "Unable to write characteristic ${key.uuid}. Path: ${path.labels}")
            promises.remove(deferred)
            deferred.reject(DeviceError.Unreachable)
        }

        return deferred
    }
}
