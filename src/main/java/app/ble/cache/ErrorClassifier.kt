/*
 * Maps an API error to a device rejection. A message containing "not authorized", in any case,
 * gives UnauthorizedDevice; for example "User NOT AUTHORIZED" matches. Any other message, or none,
 * gives InternetRequired.
 */
package app.ble.cache

import app.auth.GsonRequest
import app.scan.device.DeviceError
import org.jdeferred.android.AndroidDeferredObject

internal class ErrorClassifier(private val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>)
    : (GsonRequest.ApiError) -> Unit {

    override operator fun invoke(error: GsonRequest.ApiError) {
        val message = error.message

        when {
            message != null && message.contains("not authorized", true) == true
                -> deferred.reject(DeviceError.UnauthorizedDevice)
            else
                -> deferred.reject(DeviceError.InternetRequired)
        }
    }
}
