/*
 * Fail pipe for a multi-promise that takes the rejection reported in a OneReject and rejects a
 * fresh calibration-list promise with that same DeviceError.
 */
package app.ble.cache

import org.jdeferred.FailPipe
import org.jdeferred.Promise
import app.scan.device.DeviceError
import org.jdeferred.android.AndroidDeferredObject
import org.jdeferred.multiple.OneReject

internal object RejectWithError : FailPipe<OneReject, List<DoubleArray>, DeviceError, Unit> {

    override fun pipeFail(data: OneReject): Promise<List<DoubleArray>, DeviceError, Unit> {
        val result = AndroidDeferredObject<List<DoubleArray>, DeviceError, Unit>()
        result.reject(data.reject as DeviceError)

        return result
    }
}
