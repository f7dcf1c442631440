/*
 * When an animation ends, runs the callback and then resolves the promise, so waiters find the
 * final visibility already applied.
 */
package app.ui.projectedit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import org.jdeferred.impl.DeferredObject

class TransitionEndListener(val callback : () -> Unit, val promise : DeferredObject<Unit, Unit, Unit>) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        callback()
        promise.resolve(Unit)
    }
}
