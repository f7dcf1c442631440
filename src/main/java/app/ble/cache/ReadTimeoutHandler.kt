package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.Deferred
import org.jdeferred.DoneCallback

/**
 * Rejects the read with a timeout if it is still pending when the path is done.
 */
class ReadTimeoutHandler(
    val owner: ReadCharacteristicStep,
    val deferred: Deferred<ByteArray, DeviceError, Unit>
) :
    DoneCallback<Unit> {

    override fun onDone(ignored: Unit?) {
        // Only a pending read is rejected; one that already resolved or failed keeps its outcome.
        if ( deferred.isPending ) {
            deferred.reject(DeviceError.Timeout )
        }
    }
}
