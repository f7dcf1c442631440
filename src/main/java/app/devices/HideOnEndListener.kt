/*
 * After an accept-button animation on ScanFragment, sets the button GONE if the animation was
 * hiding it; otherwise does nothing.
 */
package app.devices

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HideOnEndListener(

    private val fragment: ScanFragment,
    private val visible: Boolean

) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator?) {
        if (!visible)
            fragment.acceptButton.visibility = View.GONE
    }

}
