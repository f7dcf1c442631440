/*
 * Done callback that ignores its result and resolves the given deferred with a fixed value.
 */
package app.auth

import org.jdeferred2.android.AndroidDeferredObject
import org.jdeferred.DoneCallback

class ResumeOnDone<P>(
        private val continuation: AndroidDeferredObject<Any, *, *>,
        private val value: Any) : DoneCallback<P>{

    override fun onDone(result: P) {
        continuation.resolve(value)
    }
}
