/*
 * A DonePipe that runs after RetryHandler's delay and calls device.retryOperation again with the
 * same settings and one fewer retry, so each failed attempt spends one retry.
 */
package app.ble.cache

import org.jdeferred2.DonePipe
import org.jdeferred2.Promise

class RetryAction<D, D_OUT, F_OUT, P_OUT>(private val parent: RetryHandler<D, D_OUT, F_OUT, P_OUT>) : DonePipe<Unit, D_OUT, F_OUT, P_OUT> {
    override fun pipeDone(ignored: Unit): Promise<D_OUT, F_OUT, P_OUT> {
        return parent.device.retryOperation(parent.context,
                parent.attempt,
                parent.timeout,
                parent.delay,
                parent.retries - 1) as Promise<D_OUT, F_OUT, P_OUT>
    }
}
