package app.projects.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.projectedit.SlideActionHolder
import com.bratavan.projects.model.ProjectItem

/// Toggles the selection of a project item when its card is clicked.
class ItemClickListener(
    private val adapter: ProjectListFragment.ProjectAdapter,
    private val item: ProjectItem,
    private val holder: RecyclerView.ViewHolder
) : View.OnClickListener
{
    // The holder must be a SlideActionHolder or the cast throws.
    override fun onClick(v: View?)
    {
        // disable empty buttons
        if (item.id.isNotEmpty())
        {
            // Toggle: present items are removed, absent ones added; the label then expands exactly
            // when the item became selected.
            val contains = adapter.fragment.selectedItems
                .contains(item)
            if (contains) { adapter.fragment.selectedItems.remove(item) }
            else { adapter.fragment.selectedItems.add(item) }
            (holder as SlideActionHolder).indicator.setChecked(
                contains.not(),
                animate = true
            )
        }
    }
}
