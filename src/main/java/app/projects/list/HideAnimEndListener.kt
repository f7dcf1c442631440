/*
 * When the hide animation ends, it collapses each ProjectSummaryHolder attached to the presenter's
 * recycler view, without animation, and then makes the projects list container invisible.
 */
package app.projects.list

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class HideAnimEndListener(private val owner: ProjectsSlideFragment) : AnimatorListenerAdapter()
{
    override fun onAnimationEnd(animation: Animator)
    {
        val fragment = owner.presenter
        val recycler = fragment.recyclerView

        // reset open cards
        for (i in 0 until recycler.childCount)
        {
            val holder = fragment.recyclerView.getChildViewHolder(
                fragment.recyclerView.getChildAt(i))
            if (holder is ProjectsListFragment.ProjectSummaryHolder)
            {
                holder.setExpanded(false, false)
            }
        }
        owner.projectsListContainer.setVisibility(View.INVISIBLE)
    }
}
