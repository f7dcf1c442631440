/*
 * Shows the items of one selected project in a RecyclerView, with a project header row at position
 * 0 and item cards below it. showProject swaps the ObservableList query, the adapter's onChanged
 * then ends the loading state with a fade, and onFinish refreshes the empty view and the select
 * menu entry. Selection mode is entered from the options menu; it opens the slide action holders,
 * hides the add button and switches the parent navigation menu, and the trash action deletes every
 * checked item and leaves the mode. The adapter is registered in onResume and unregistered in
 * onPause unless hidden is set.
 */
package app.projects.list

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.BaseListAdapter
import app.auth.ObservableList
import app.color.contrast.ColorMatch
import app.impression.CollectionCardView
import app.impression.MatchDetailFragment
import app.navigation.NavigationFragment
import app.project.sync.ColorItem
import app.project.sync.Project
import app.ui.projectedit.ProjectHeaderView
import app.ui.projectedit.SlideActionHolder
import com.bratavan.projects.model.ProjectItem
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ProjectListFragment : Fragment(), NavigationFragment.MenuHost {
    /**
     * Nullable because it is found only in onCreateView; updateEmptyAndMenu can run earlier and
     * then skips it.
     */
    var emptyView: View? = null
    lateinit var progressBar: ProgressBar
    /**
     * Also marks that the views exist: setLoading checks whether it is initialized before it
     * touches recyclerView or progressBar.
     */
    lateinit var addButton: FloatingActionButton

    /**
     * Shared by the adapter and by updateEmptyAndMenu, which counts its items; showProject
     * replaces its query.
     */
    private val projectItems = ObservableList<ProjectItem>(ProjectItem.factory)
    internal val adapter = ProjectAdapter(projectItems)
    lateinit var recyclerView: RecyclerView
    /**
     * Compared in showProject to choose between refreshing the header in place and reloading the
     * list; also read by the add button and for the detail title.
     */
    var selectedProject: Project? = null

    /**
     * Null until onCreateOptionsMenu runs; it is shown only while the list has at least one item.
     */
    var selectMenuItem: MenuItem? = null
    var selectionMode = false
    /**
     * Checked items in selection mode; every setSelectionMode call clears the set, and
     * onItemRemoved drops removed items from it.
     */
    internal val selectedItems = HashSet<ProjectItem>()
    /**
     * When true, onResume and onPause skip registering and unregistering the adapter.
     */
    var hidden = false
    /**
     * Starts true, so the first onCreateView shows the progress bar until the adapter reports
     * data.
     */
    var loading = true

    override fun onPause() {
        if (!hidden) {
            adapter.unregister()
        }

        // Leaves selection mode without animation, so the mode and the rows are reset even when
        // already off.
        setSelectionMode(false)

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!hidden) {
            // Hides the list behind the progress bar until the re-registered adapter calls
            // onChanged, which fades it back in.
            setLoading(true)
            adapter.register()
        }
    }

    fun unregisterAdapter() {
        adapter.unregister()
    }

    /**
     * Called by AddButtonClickListener with the selected project; the Boolean result is not read
     * there.
     */
    var onAddItem: ((Project) -> Boolean)? = null

    fun updateEmptyAndMenu() {
        // The empty view shows only after loading ends with zero items: loading=false with 0 items
        // gives VISIBLE, while loading=true gives GONE whatever the count.
        emptyView?.visibility = if (!loading && projectItems.items.size <= 0) View.VISIBLE else View.GONE
        selectMenuItem?.isVisible = projectItems.items.size > 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * With animate=true, a call that repeats the current mode returns at once; without animation
     * the state is applied again even when unchanged, which clears the selection and resets every
     * visible row.
     */
    fun setSelectionMode(selectionMode: Boolean, animate: Boolean = false) {
        if (animate && this.selectionMode == selectionMode) return

        this.selectionMode = selectionMode
        selectedItems.clear()

        // Only rows attached right now are updated; rows attached later get the mode from
        // onViewAttachedToWindow and their check state from onBindViewHolder.
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            val holder = recyclerView.getChildViewHolder(child)

            if (holder is SlideActionHolder) {
                // Checkmarks are cleared without animation because selectedItems was just emptied.
                holder.indicator.setChecked(false, animate = false)
                holder.setOpen(selectionMode, animate)
            }
            else if (holder is ProjectViewHolder) {
                holder.projectView.apply {
                    setEditButtonShown(selectionMode, animate)
                    setEditing(false, animate)
                }
            }
        }

        if (animate) {
            // The button is made visible before it fades in, because an earlier fade-out left it
            // GONE.
            if (!selectionMode) addButton.visibility = View.VISIBLE

            ObjectAnimator.ofFloat(addButton, View.ALPHA, if (!selectionMode) 1f else 0f).apply {
                duration = 200L
                // On fade-out the button becomes GONE only when the 200 ms animation ends.
                if (selectionMode) {
                    addListener(AddButtonHideListener(this@ProjectListFragment))
                }
                start()
            }
        }
        else {
            addButton.apply {
                alpha = if (!selectionMode) 1f else 0f
                visibility = if (!selectionMode) View.VISIBLE else View.GONE
            }
        }

        // The parent navigation fragment gets 1 in selection mode and null otherwise; inflateMenu
        // does not read the value it is given back.
        NavigationFragment.findParent(this)?.setMenuRes(if (selectionMode) 1 else null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_project, container, false)

        recyclerView = root.findViewById(R.id.fragment_project_recyclerview)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        emptyView = root.findViewById(R.id.fragment_project_empty)
        progressBar = root.findViewById(R.id.fragment_project_progress)
        addButton = root.findViewById(R.id.fragment_project_add)
        addButton.setOnClickListener(AddButtonClickListener(this))

        // Applies the current loading state, which may have been set before the views existed, to
        // the new views without animation.
        setLoading(loading = loading)

        return root
    }

    fun setLoading(loading: Boolean, animate: Boolean = false) {
        // An animated call that repeats the current state is skipped, so repeated onChanged calls
        // do not restart the fade.
        if (animate && loading == this.loading) return

        this.loading = loading
        updateEmptyAndMenu()
        // before onCreateView only the state is kept: the views take it as they are made
        if (!::addButton.isInitialized) return

        if (animate) {
            // While loading, fades the list and add button out and the progress bar in, or the
            // reverse when done, all for 200 ms in one AnimatorSet.
            listOf(
                ObjectAnimator.ofFloat(recyclerView, View.ALPHA, if (loading) 0f else 1f),
                ObjectAnimator.ofFloat(addButton, View.ALPHA, if (loading) 0f else 1f),
                ObjectAnimator.ofFloat(progressBar, View.ALPHA, if (loading) 1f else 0f)
            ).apply {
                for (i in indices) {
                    get(i).duration = 200L
                }
            }.let {
                AnimatorSet().apply {
                    playTogether(it)
                    start()
                }
            }
        }
        else {
            recyclerView.alpha = if (loading) 0f else 1f
            addButton.alpha = if (loading) 0f else 1f
            progressBar.alpha = if (loading) 1f else 0f
        }
    }

    /**
     * Same project: the header rows get the project again and nothing reloads. Different project:
     * the list fades to the progress bar and the query is swapped, and onChanged later fades it
     * back. Null: loading is set without changing the query, so the old rows stay hidden.
     */
    fun showProject(project: Project?) {
        val oldProject = selectedProject
        selectedProject = project

        if (project != null) {
            if (oldProject == project) {
                // Rows are matched by view class; the header holder wraps a ProjectHeaderView, so
                // only header rows match.
                for (i in 0 until recyclerView.childCount) {
                    val child = recyclerView.getChildAt(i)
                    if (child is ProjectHeaderView) {
                        child.project = project
                    }
                }
            }
            else {
                // The fade needs views; with no view only the query is swapped and loading keeps
                // its current value.
                if (view != null) setLoading(true, true)
                projectItems.setQuery(project.itemsQuery)
            }
        }
        else {
            setLoading(loading = true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_project_actions, menu)
        selectMenuItem = menu.findItem(R.id.fragment_project_actions_select)
        // The menu item can be created after data has arrived, so its visibility is synced here.
        updateEmptyAndMenu()
    }

    override fun inflateMenu(menuRes: Int, menu: Menu, inflater: MenuInflater) {
        // menuRes is not read: the selection action menu is inflated for any request.
        inflater.inflate(R.menu.fragment_project_select_actions, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.fragment_project_actions_select -> setSelectionMode(true, true)

            R.id.fragment_project_select_actions_trash -> {
                // Each checked item is deleted, then selection mode ends with animation, which
                // clears the set.
                for (projectItem in selectedItems) {
                    projectItem.delete()
                }

                setSelectionMode(false, true)
            }
        }

        return false
    }

    /**
     * Acts only when selecting is false: it stops editing on the visible header rows, then leaves
     * selection mode with the given animate flag.
     */
    override fun selectNone(selecting: Boolean, animate: Boolean) {
        if (!selecting) {
            for (i in 0 until recyclerView.childCount) {
                val child = recyclerView.getChildAt(i)
                val holder = recyclerView.getChildViewHolder(child)
                if (holder is ProjectViewHolder) {
                    holder.projectView.setEditing(false, animate)
                }
            }

            setSelectionMode(false, animate = animate)
        }
    }

    private class ProjectViewHolder(val projectView: ProjectHeaderView): RecyclerView.ViewHolder(projectView)

    private class EmptyViewHolder(view: View): RecyclerView.ViewHolder(view)

    inner class ProjectAdapter(items: ObservableList<ProjectItem>): BaseListAdapter<ProjectItem>(items) {
        val fragment get() = this@ProjectListFragment

        /**
         * Row 0 is the header, so an adapter position equals the list index plus this count; for
         * example list item 2 is row 3.
         */
        override val headerCount = 1
        /**
         * The header uses -1, colour cards use 1, and other items use 0, which onCreateViewHolder
         * turns into a bare EmptyViewHolder.
         */
        private val headerViewType = -1
        private val colorViewType = 1
        private var itemViewType = 0

        override fun onFinish() {
            updateEmptyAndMenu()
        }

        override fun onItemRemoved(item: ProjectItem, position: Int) {
            // Shifted by the header count, so removing list item 0 animates out row 1.
            notifyItemRemoved(position + headerCount)
            selectedItems.remove(item)
        }

        override fun onChanged() {
            notifyDataSetChanged()
            // A full data change ends loading with a fade.
            setLoading(false, true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                headerViewType -> ProjectViewHolder(ProjectHeaderView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80.dp(this@ProjectListFragment).toInt())
                })

                colorViewType -> {
                    val margin = 10.dp(this@ProjectListFragment).toInt()
                    SlideActionHolder.create(CollectionCardView(parent.context).apply {
                        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 125.dp(this@ProjectListFragment).toInt()).apply {
                            setMargins(margin, margin, margin, margin)
                        }
                    })
                }

                else -> EmptyViewHolder(View(parent.context))
            }
        }

        /**
         * Newly attached or recycled cards take the current selection mode without animation,
         * covering rows that setSelectionMode did not reach.
         */
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            if (holder is SlideActionHolder) {
                holder.setOpen(selectionMode, false)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ProjectViewHolder) {
                holder.projectView.project = selectedProject
            }
            else if (holder is SlideActionHolder) {
                // Shifted by headerCount: row 1 reads list item 0.
                val item = items.items[position - headerCount]
                // Details that are not ColorItem give null, and those cards get no open listener
                // or match.
                val color = item.detail.let { if (it is ColorItem) it.color else null }

                // The card gets a new ItemClickListener on each bind, so it refers to the item now
                // shown in this row.
                holder.itemView.setOnClickListener(ItemClickListener(this, item, holder))

                val selected = selectedItems.contains(item)
                // The check state comes from selectedItems, so a recycled holder does not keep
                // another item's mark.
                holder.indicator.setChecked(selected, animate = false)

                if (color != null) {
                    holder.content.setOnClickListener(ItemOpenListener(this, color))
                    holder.content.setMatch(color)
                }
            }
        }

        /**
         * Pushes a detail screen for the colour, titled with the selected project's display name,
         * or null when no project is selected.
         */
        fun openMatchDetail(color: ColorMatch) {
            val fragment = MatchDetailFragment.newInstance(color)
            fragment.title = selectedProject?.displayName
            NavigationFragment.findParent(this@ProjectListFragment)?.pushFragment(fragment, animate = true)
        }

        override fun getItemViewType(position: Int): Int {
            // Position 0 is always the header; every other position maps to list index position
            // minus 1.
            if (position == 0) return headerViewType

            val item = items.items[position - headerCount]
            return when (item.type) {
                ProjectItem.ProjectType.COLOR -> colorViewType
                else -> itemViewType
            }
        }
    }
}
