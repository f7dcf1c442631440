/*
 * Rejects a pending characteristic write with Timeout when the scope's done promise resolves.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.DoneCallback
import org.jdeferred.android.AndroidDeferredObject

internal class WriteTimeoutHandler(private val writer: CharacteristicWriter,
                                   private val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) : DoneCallback<Unit> {

    override fun onDone(ignored: Unit?) {
        // A write that has already resolved or rejected is left alone, so a late timeout never
        // overrides its result.
        if (!deferred.isPending())
            return

        android.util.Log.d(writer.cache.logTag, "Write timeout. Path: ${writer.path.labels}")
        deferred.reject(DeviceError.Timeout)
    }
}
