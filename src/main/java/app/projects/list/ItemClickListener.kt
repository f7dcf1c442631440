package app.projects.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.projects.list.cards.ProjectCardHolder
import com.bratavan.projects.model.ProjectItem

/// Toggles the selection of a project item when its card is clicked.
class ItemClickListener(
    private val adapter: ProjectListFragment.ProjectAdapter,
    private val item: ProjectItem,
    private val holder: RecyclerView.ViewHolder
) : View.OnClickListener
{
    // The holder must be a ProjectCardHolder or the cast throws.
    override fun onClick(v: View?)
    {
        // disable empty buttons
        if (item.id.isNotEmpty())
        {
            // Toggle: present items are removed, absent ones added; the label then expands exactly
            // when the item became selected.
            val contains = ProjectListFragment
                .getSelectedItems(adapter.fragment)
                .contains(item)
            if (contains) { ProjectListFragment.getSelectedItems(adapter.fragment).remove(item) }
            else { ProjectListFragment.getSelectedItems(adapter.fragment).add(item) }
            (holder as ProjectCardHolder).label.setExpanded(
                contains.not(),
                animated = true
            )
        }
    }
}
