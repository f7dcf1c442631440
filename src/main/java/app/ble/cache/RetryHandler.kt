package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import b.s.N
import g.a.a.e_2
import g.a.b.i
import g.a.n
import g.a.r

class RetryHandler<F, D_OUT, F_OUT, P_OUT>(val device: BleConnection,
                                           val taskScope: TaskScope,
                                           val retries: Int,
                                           val context: TaskScope,
                                           val delay: Long,
                                           val scheduler: Function1<*, *>?,
                                           val timeout: Long
) : n<F, D_OUT, F_OUT, P_OUT> {
    override fun a(o: F): r<D_OUT, F_OUT, P_OUT> {
        val v = o as DeviceError
        // Counted on every failure, including the final one that is not retried.
        device.onAttemptFailed()
        // Stops without another attempt when retries are used up, the device is unauthorized, or
        // context is done, and passes on the original error. Otherwise RetryAction runs after
        // N.a(context, delay, Unit).
        return if (retries <= 0 || v == DeviceError.UnauthorizedDevice || context.isDone()) {
            val deferred = e_2<D_OUT, F_OUT, P_OUT>()
            deferred.b(o as F_OUT)
            deferred.c()
            deferred
        } else {
            (N.a(context, delay, Unit) as i<Unit, *, *>).a(RetryAction(this))
        }
    }
}
