package app.projects.list

import android.view.View
import app.color.contrast.ColorMatch

/// Passes the clicked color match on to the adapter.
class ItemOpenListener(
    private val adapter: ProjectListFragment.ProjectAdapter,
    private val match: ColorMatch) : View.OnClickListener
{
    // The clicked view is ignored; the match is fixed at construction.
    override fun onClick(v: View?)
    {
        adapter.openMatchDetail(match)
    }
}
