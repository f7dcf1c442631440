/*
 * At the end of an animation, it shows the owner's loading holder or removes it from layout with
 * GONE, as the visible flag says.
 */
package app.projects.list

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class VisibilityAnimListener(
    private val owner: ProjectsSlideFragment,
    private val visible: Boolean) : AnimatorListenerAdapter()
{
    override fun onAnimationEnd(animation: Animator?)
    {
        owner
            .loadingHolder
            .setVisibility(
                if (visible) View.VISIBLE
                else View.GONE
            )
    }
}
