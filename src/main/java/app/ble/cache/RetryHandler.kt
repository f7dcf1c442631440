package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.util.AndroidUtils
import org.jdeferred2.FailPipe
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject

class RetryHandler<F, D_OUT, F_OUT, P_OUT>(val device: BleDevice,
                                           val taskScope: TaskScope,
                                           val retries: Int,
                                           val context: TaskScope,
                                           val delay: Long,
                                           val attempt: Function1<*, *>?,
                                           val timeout: Long
) : FailPipe<F, D_OUT, F_OUT, P_OUT> {
    override fun pipeFail(failure: F): Promise<D_OUT, F_OUT, P_OUT> {
        val error = failure as DeviceError
        // Counted on every failure, including the final one that is not retried.
        device.onAttemptFailed()
        // Stops without another attempt when retries are used up, the device is unauthorized, or
        // context is done, and passes on the original error. Otherwise RetryAction runs after
        // AndroidUtils.delay(context, delay, Unit).
        return if (retries <= 0 || error == DeviceError.UnauthorizedDevice || context.isDone()) {
            val deferred = AndroidDeferredObject<D_OUT, F_OUT, P_OUT>()
            deferred.reject(failure as F_OUT)
            deferred
        } else {
            AndroidUtils.delay<Unit, F_OUT, P_OUT>(context, delay, Unit).pipe(RetryAction(this))
        }
    }
}
