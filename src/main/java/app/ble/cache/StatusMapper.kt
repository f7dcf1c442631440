package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

/**
 * A special mapper that turns a "NotSupported" failure into a successful null result, so that layers down the
 * pipeline need not handle the case of unsupported features. Any other failure is passed on.
 */
object StatusMapper : FailPipe<DeviceError, ByteArray?, DeviceError, Unit> {
    override fun pipeFail(reason: DeviceError?): Promise<ByteArray?, DeviceError, Unit> {
        // Only NotSupported becomes a success, so a null result means a missing feature, never
        // empty data from a read.
        return if ( reason == DeviceError.NotSupported ) {
            AndroidDeferredObject<ByteArray?, DeviceError, Unit>().resolve(null)
        } else {
            AndroidDeferredObject<ByteArray?, DeviceError, Unit>().reject( reason )
        }
    }
}
