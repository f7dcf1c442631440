// Stand-in for jdeferred 2's Android deferred (org.jdeferred2.android is not served): a jdeferred 2
// DeferredObject whose callbacks are posted to the main thread, even when it settles there.
package org.jdeferred2.android

import android.os.Handler
import android.os.Looper
import org.jdeferred2.AlwaysCallback
import org.jdeferred2.DoneCallback
import org.jdeferred2.FailCallback
import org.jdeferred2.ProgressCallback
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

open class AndroidDeferredObject<D, F, P> : DeferredObject<D, F, P>() {

    /**
     * All callbacks are posted to the main thread. jdeferred's own object lets
     * AndroidExecutionScopeable callbacks ask for BACKGROUND instead.
     */
    private fun post(callback: () -> Unit) {
        handler.post(callback)
    }

    override fun triggerDone(callback: DoneCallback<in D>, resolved: D) =
        post { super.triggerDone(callback, resolved) }

    override fun triggerFail(callback: FailCallback<in F>, rejected: F) =
        post { super.triggerFail(callback, rejected) }

    override fun triggerProgress(callback: ProgressCallback<in P>, progress: P) =
        post { super.triggerProgress(callback, progress) }

    override fun triggerAlways(callback: AlwaysCallback<in D, in F>, state: Promise.State, resolved: D, rejected: F) =
        post { super.triggerAlways(callback, state, resolved, rejected) }

    private companion object {
        val handler = Handler(Looper.getMainLooper())
    }
}
