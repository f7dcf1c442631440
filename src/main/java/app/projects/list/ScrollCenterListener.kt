package app.projects.list

import androidx.recyclerview.widget.RecyclerView

/// Selects the holder found at the center of the recycler view while scrolling.
class ScrollCenterListener(private val owner: ProjectsSlideFragment) : RecyclerView.OnScrollListener()
{
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
    {
        // Midpoint of the list, e.g. (540, 960) for 1080x1920.
        val view = recyclerView
            .findChildViewUnder(
                recyclerView.width * 0.5f,
                recyclerView.height * 0.5f
            )
        view?.let {
            // Other holder types pass null; no child at the center keeps the last selection.
            owner.activePage =
                recyclerView.getChildViewHolder(it) as? ProjectsSlideFragment.ProjectHolder
        }
    }
}
