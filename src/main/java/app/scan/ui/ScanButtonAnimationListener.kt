/*
 * When the spin animation ends, releases the scan button's spin animator unless a scan is still in
 * progress.
 */
package app.scan.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.bratavan.scan.view.ScanButton

class ScanButtonAnimationListener(val button: ScanButton) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        // While a scan is in progress the animator is kept, so the spin can continue.
        if (!button.inProgress) {
            button.spinAnimator?.end()
            button.spinAnimator = null
        }
    }
}
