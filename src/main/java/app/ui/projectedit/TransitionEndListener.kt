package app.ui.projectedit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import g.a.a.e_2

/**
 * Visibility is applied before the promise resolves, so waiters see the final state.
 */
class TransitionEndListener(val callback : () -> Unit, val promise : e_2<Unit, Unit, Unit>) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        callback()
        promise.c(Unit)
    }
}
