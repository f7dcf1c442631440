/*
 * Sets the fragment's add button to GONE once its fade-out animation ends, so the transparent
 * button no longer takes taps.
 */
package app.projects.list

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class AddButtonHideListener(private val fragment: ProjectListFragment): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        fragment.addButton.visibility = View.GONE
    }
}
