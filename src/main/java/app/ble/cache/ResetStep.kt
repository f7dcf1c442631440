package app.ble.cache

import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

/**
 * A simple scoped utility that runs a callback after a successful completion and passes the received
 * value on unchanged.
 */
class ResetStep(val step: () -> Unit) :
    DonePipe<Any?, Any?, Exception, Any?> {

    override fun pipeDone(allowed: Any?): Promise<Any?, Exception, Any?> {
        // step runs before the value goes on, so its effects are in place when the next step
        // starts.
        step()
        return AndroidDeferredObject<Any?, Exception, Any?>().resolve( allowed )
    }

}
