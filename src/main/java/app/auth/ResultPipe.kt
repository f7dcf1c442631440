/*
 * Re-emits a success unchanged in a newly resolved promise; its Any? types let retry cast it to
 * any T.
 */
package app.auth

import org.jdeferred.Deferred
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

internal object ResultPipe: DonePipe<Any?, Any?, Exception, Unit> {
    override fun pipeDone(result: Any?): Promise<Any?, Exception, Unit> {
        val deferred: Deferred<Any?, Exception, Unit> = DeferredObject()
        deferred.resolve(result)
        return deferred
    }
}
