// Stand-in for jdeferred 2's Android deferred (org.jdeferred2.android is not served): a jdeferred 2
// DeferredObject whose callbacks run on the main thread, at once when settled there.
package org.jdeferred2.android

import android.os.Handler
import android.os.Looper
import org.jdeferred2.AlwaysCallback
import org.jdeferred2.DoneCallback
import org.jdeferred2.FailCallback
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

open class AndroidDeferredObject<D, F, P> : DeferredObject<D, F, P>() {

    private fun onMainThread(callback: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) callback() else handler.post(callback)
    }

    override fun triggerDone(callback: DoneCallback<in D>, resolved: D) =
        onMainThread { super.triggerDone(callback, resolved) }

    override fun triggerFail(callback: FailCallback<in F>, rejected: F) =
        onMainThread { super.triggerFail(callback, rejected) }

    override fun triggerAlways(callback: AlwaysCallback<in D, in F>, state: Promise.State, resolved: D, rejected: F) =
        onMainThread { super.triggerAlways(callback, state, resolved, rejected) }

    private companion object {
        val handler = Handler(Looper.getMainLooper())
    }
}
