/*
 * Resolves the given deferred with Unit when the handler runs it.
 */
package app.auth

import org.jdeferred.impl.DeferredObject

internal class ResolveRunnable(private val promise: DeferredObject<Unit, Exception, Unit>) : Runnable {
    override fun run() {
        promise.resolve(Unit)
    }
}
