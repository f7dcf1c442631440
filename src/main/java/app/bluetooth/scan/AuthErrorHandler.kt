/*
 * Translates an API error into a device rejection: a case-insensitive "not authorized" message
 * rejects with UnauthorizedDevice, and any other error, including a null message, rejects with
 * InternetRequired.
 */
package app.bluetooth.scan

import app.auth.GsonRequest
import app.scan.device.DeviceError
import org.jdeferred2.impl.DeferredObject

class AuthErrorHandler(private val callback: DeferredObject<*, DeviceError, *>) :
    (GsonRequest.ApiError) -> Unit {
    override fun invoke(error: GsonRequest.ApiError) {
        if (error.message?.equals("not authorized", true) == true) {
            callback.reject(DeviceError.UnauthorizedDevice)
        } else {
            callback.reject(DeviceError.InternetRequired)
        }
    }
}
