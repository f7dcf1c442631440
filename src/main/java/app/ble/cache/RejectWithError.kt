package app.ble.cache

import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject
import org.jdeferred.multiple.OneReject

internal object RejectWithError : FailPipe<OneReject, List<DoubleArray>, Any, Unit> {

    override fun pipeFail(data: OneReject): Promise<List<DoubleArray>, Any, Unit> {
        val result = AndroidDeferredObject<List<DoubleArray>, Any, Unit>()
        // Only the failing promise's reject value is forwarded; the index of the failed promise is
        // dropped.
        result.reject(data.reject)

        return result
    }
}
