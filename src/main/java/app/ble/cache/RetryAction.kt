package app.ble.cache

import g.a.k
import g.a.r

class RetryAction<D, D_OUT, F_OUT, P_OUT>(private val parent: RetryHandler<D, D_OUT, F_OUT, P_OUT>) : k<Unit, D_OUT, F_OUT, P_OUT> {
    override fun a(o: Unit): r<D_OUT, F_OUT, P_OUT> {
        // Each retry passes retries - 1, so the chain ends once RetryHandler sees zero or less.
        return parent.device.runWithRetry(parent.context,
                parent.scheduler,
                parent.timeout,
                parent.delay,
                parent.retries - 1) as r<D_OUT, F_OUT, P_OUT>
    }
}
