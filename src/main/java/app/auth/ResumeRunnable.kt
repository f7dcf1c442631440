/*
 * When run, resolves the given deferred with the value fixed at construction.
 */
package app.auth

import org.jdeferred2.android.AndroidDeferredObject

class ResumeRunnable(private val continuation: AndroidDeferredObject<Any, *, *>, private val value: Any) : Runnable {
    override fun run() {
        continuation.resolve(value)
    }
}
