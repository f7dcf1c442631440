/*
 * After the wait, reruns the factory through retry with doubled delay, e.g. 500 to 1000 ms.
 */
package app.auth

import org.jdeferred.DonePipe
import org.jdeferred.Promise

internal class RetryPipe<T>(private val state: RetryOnFailurePipe<T>) : DonePipe<Unit, T, Exception, Unit> {
    override fun pipeDone(result: Unit?): Promise<T, Exception, Unit> {
        return state.firebase.retry(state.factory, state.delayMillis * 2)
    }
}
