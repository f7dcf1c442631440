package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

/**
 * A utility mapper for wrapping an encoded byte array into a resolved deferred object
 */
object ByteArrayToDeferred : DonePipe<ByteArray, ByteArray, DeviceError, Unit> {
    override fun pipeDone(byteArray: ByteArray?): Promise<ByteArray, DeviceError, Unit> {
        // Resolves at once, so a null input goes on as a null result, not as a failure.
        return AndroidDeferredObject<ByteArray, DeviceError, Unit>().resolve( byteArray )
    }
}
