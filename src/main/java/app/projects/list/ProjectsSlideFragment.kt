/*
 * Hosts a horizontal, page-snapping carousel with one page per project. Each page holds its own
 * NavigationFragment wrapping a ProjectListFragment. A ProjectsListFragment presenter is added as
 * a child in a container over the carousel. The presenter's items feed ProjectsAdapter, and the
 * presenter reports back through scrollToOffset and onDone. A loading screen covers the carousel
 * until the first attached page runs SaveActiveProjectTask, which ends loading. setListVisible
 * opens or closes the presenter's list by springing the carousel down, dimming it and enabling
 * swipes only while the list is open.
 */
package app.projects.list

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.BaseListAdapter
import app.auth.FirebaseSync
import app.auth.ObservableList
import app.project.sync.Project
import app.navigation.ToolbarTitleView
import app.navigation.NavigationFragment
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.PagerSnapHelper
import app.util.AndroidUtils

class ProjectsSlideFragment : Fragment(), ProjectsListFragment.ProgressListener {

    /**
     * Created with this fragment and added to projectsListContainer in onCreateView through
     * childFragmentManager.
     */
    internal val presenter = ProjectsListFragment()
    /**
     * Runs SaveActiveProjectTask on the main thread, posted from onViewAttachedToWindow.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var adapter: ProjectsAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: SlideLayoutManager
    private lateinit var progressBar: ProgressBar

    /**
     * Holds the presenter's view; it is INVISIBLE from onCreateView until setListVisible(true)
     * shows it.
     */
    internal lateinit var projectsListContainer: ViewGroup
    internal lateinit var loadingHolder: ViewGroup

    /**
     * Starts true; while true, a newly attached page's SaveActiveProjectTask is posted with no
     * delay instead of 500 ms.
     */
    var loadingActive = true
    /**
     * Assigned only in setListVisible; the back, up and overlay-touch listeners read it to decide
     * whether to close or toggle.
     */
    var listVisible = false
        private set
    /**
     * Switching pages unbinds the old page and binds the new one without animation; assigning the
     * same holder again does nothing, so bindActive is not run twice.
     */
    var activePage: ProjectHolder? = null
        set(value) {
            if (value != field) {
                field?.bindActive(false, false)
                field = value
                field?.bindActive(true, false)
            }
        }

    /**
     * Each ProjectHolder reads this once, when it is created, and hands it to its
     * ProjectListFragment, so a value set later reaches only holders created after it.
     */
    var onAddItem: ((Project) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SlideScrollListener casts this listener back to ProjectsSlideFragment to drive
        // scrollToOffset.
        presenter.progressListener = this
        // The adapter shares the presenter's ObservableList, so the carousel pages follow the same
        // projects as the list.
        adapter = ProjectsAdapter(presenter.items)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_projects_slide, container, false).also { root ->
            loadingHolder = root.findViewById(R.id.fragment_projects_slide_loading_holder)
            projectsListContainer = root.findViewById(R.id.fragment_projects_slide_projects_list)
            recyclerView = root.findViewById(R.id.fragment_projects_slide_recyclerview)
            progressBar = root.findViewById(R.id.fragment_projects_slide_progress)

            // Horizontal and not reversed; its flag starts false, so the user cannot swipe between
            // pages until the list is opened.
            layoutManager = SlideLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.adapter = adapter
            recyclerView.layoutManager = layoutManager
            recyclerView.setBackgroundColor(Color.TRANSPARENT)
            recyclerView.addOnScrollListener(ScrollCenterListener(this))

            // Settles every drag or fling on one centred page, which is the page setLoadingActive
            // finds under the carousel's centre.
            PagerSnapHelper().attachToRecyclerView(recyclerView)

            projectsListContainer.visibility = View.INVISIBLE
            childFragmentManager.beginTransaction()
                    .add(R.id.fragment_projects_slide_projects_list, presenter, null)
                    .commit()

            setLoadingActive(true, false)

            // Fades the progress bar in from fully transparent over 400 ms.
            progressBar.alpha = 0f
            ObjectAnimator.ofFloat(progressBar, View.ALPHA, 1f).apply {
                duration = 400L
                start()
            }
        }
    }

    /**
     * Acts only when the state changes. With animate set and a page under the centre, the logo
     * zooms onto that page's title view, the carousel fades in and the progress bar fades out; all
     * three run for 600 ms after a 100 ms delay. VisibilityAnimListener receives the target state.
     * Otherwise, visibility is switched at once.
     */
    fun setLoadingActive(active: Boolean, animate: Boolean) {
        if (loadingActive != active) {
            loadingActive = active
            // Null when no page is laid out at the centre point, which sends the call to the
            // unanimated branch.
            val view = recyclerView.findChildViewUnder(
                    recyclerView.width * 0.5f,
                    recyclerView.height * 0.5f)

            if (animate && view != null) {
                val logo = loadingHolder.findViewById<ImageView>(R.id.fragment_projects_slide_logo)
                // The zoom ends on the title view inside the centred page's own toolbar.
                val labelView = view.findViewById<ImageView>(ToolbarTitleView.viewId)

                AndroidUtils.zoomAnimator(
                        logo,
                        labelView,
                        PathInterpolator(0.77f, 0f, 0.175f, 1f)).apply {
                    duration = 600L
                    addListener(VisibilityAnimListener(this@ProjectsSlideFragment, active))
                    startDelay = 100L
                    start()
                }

                recyclerView.alpha = 0f
                ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 1f).apply {
                    duration = 600L
                    interpolator = PathInterpolator(0.55f, 0.085f, 0.68f, 0.53f)
                    startDelay = 100L
                    start()
                }

                ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0f).apply {
                    duration = 600L
                    startDelay = 100L
                    start()
                }

                // Visibility is set at once while the animations run; with active false, the
                // carousel is VISIBLE for its fade-in.
                recyclerView.visibility = if (active) View.INVISIBLE else View.VISIBLE
            } else {
                // Without animation, GONE takes the loading holder out of layout, while during
                // loading the carousel stays laid out but INVISIBLE.
                loadingHolder.visibility = if (active) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                recyclerView.visibility = if (active) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            }
        }
    }

    /**
     * The offset is a fractional page position. For 2.25 on a 1000 px wide carousel, page 2 is
     * placed with a -250 px offset, a quarter of it out of view. The call is skipped while the
     * width is still 0 before layout. Programmatic positioning works even while swiping is
     * disabled.
     */
    override fun scrollToOffset(offset: Float) {
        if (recyclerView.width > 0) {
            val pixelOffset = (offset - offset.toInt()) * -recyclerView.width
            layoutManager.scrollToPositionWithOffset(offset.toInt(), pixelOffset.toInt())
        }
    }

    /**
     * A project was created: the carousel centres the newest project, which it is, and the list
     * closes once it is there.
     */
    override fun onDone(animated: Boolean) {
        presenter.scrollToPosition(2, animated).done(DoneListener(presenter))
    }

    override fun onResume() {
        super.onResume()
        adapter?.register()
    }

    override fun onPause() {
        super.onPause()
        // The list is closed before adapter updates stop; register in onResume restarts them.
        setListVisible(false)
        adapter?.unregister()
    }

    /**
     * Acts only on a change. Opening springs the carousel down by 200 dp (damping 0.8, stiffness
     * 400), dims it to half alpha over 200 ms and fades the presenter's view in over 300 ms;
     * closing reverses each. It needs an attached context, because of context!!.
     */
    fun setListVisible(visible: Boolean) {
        if (visible != listVisible) {
            listVisible = visible
            SpringAnimation(recyclerView, DynamicAnimation.TRANSLATION_Y, TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    if (visible) 200f else 0f,
                    context!!.resources.displayMetrics)).apply {
                spring.apply {
                    dampingRatio = 0.8f
                    stiffness = 400f
                }
                start()
            }
            ObjectAnimator.ofFloat(recyclerView, View.ALPHA, if (visible) 0.5f else 1f).apply {
                duration = 200L
                start()
            }
            // The container is made VISIBLE before the fade-in starts; on close,
            // HideAnimEndListener is attached to the fade-out instead.
            ObjectAnimator.ofFloat(presenter.view, View.ALPHA, if (visible) 1f else 0f).apply {
                duration = 300L
                if (visible) {
                    projectsListContainer.visibility = View.VISIBLE
                } else {
                    addListener(HideAnimEndListener(this@ProjectsSlideFragment))
                }
                // The centred page's navigation fragment is user-visible only while the list is
                // closed, and this change is animated.
                activePage?.bindActive(!visible, true)
                start()
            }
            // SlideLayoutManager returns this flag from canScrollHorizontally(), and it starts false.
            layoutManager.isScrollEnabled = visible
        }
    }

    /**
     * Preference key where SaveActiveProjectTask stores the attached page's project key, with an
     * empty string when it has no project; onChanged reads it back.
     */
    val activeProjectKey = "ActiveProject"

    /**
     * One carousel page. Its container stacks a content frame for the page's NavigationFragment
     * under a transparent, full-size overlay. The fragment is added when the page first attaches
     * to the window, and the project is shown only while the page is attached.
     */
    inner class ProjectHolder(val container: FrameLayout) : RecyclerView.ViewHolder(container) {
        val fragment get() = this@ProjectsSlideFragment
        val overlay = View(container.context)
        val contentFrame = FrameLayout(container.context).apply {
            // The transaction in onViewAttachedToWindow places the navigation fragment by
            // container id, so each page's frame needs its own id.
            id = View.generateViewId()
            container.addView(this, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))
        }
        /**
         * Created hidden, with the onAddItem value current at the moment the holder is built.
         */
        val projectsView = ProjectListFragment().also { projectsView ->
            projectsView.hidden = true
            projectsView.onAddItem = onAddItem
        }
        /**
         * Starts not user-visible; bindActive switches this as the page becomes or stops being the
         * active page.
         */
        val navigationFragment = NavigationFragment.newInstance(projectsView, 0).apply {
            navigationIconRes = R.drawable.ic_projects
            updateToolbar()

            backListener = NavigationListener(this@ProjectHolder)

            userVisible = false
            dispatchVisibility()
        }
        /**
         * Set and cleared by the adapter's attach and detach callbacks; SaveActiveProjectTask does
         * nothing while it is false.
         */
        var isAttached = false
        /**
         * Set on every bind, even while the page is detached; SaveActiveProjectTask shows it and
         * saves its key once the page is attached.
         */
        var selectedProject: Project? = null

        /**
         * Runs after contentFrame's initializer has added the frame, so the overlay is stacked on
         * top and sees touches first.
         */
        init {
            overlay.apply {
                setBackgroundColor(Color.TRANSPARENT)
                setOnTouchListener(OverlayTouchListener(this@ProjectHolder))
                container.addView(this, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }

        /**
         * Makes the navigation fragment user-visible or not, and passes the same flag to the
         * list's selectNone.
         */
        fun bindActive(active: Boolean, animate: Boolean) {
            navigationFragment.userVisible = active
            navigationFragment.dispatchVisibility()
            projectsView.selectNone(active, animate)
        }
    }

    /**
     * Pages are full-size, transparent FrameLayouts; their fragments and project content depend on
     * the attach state, not on binding alone.
     */
    inner class ProjectsAdapter(items: ObservableList<Project>) : BaseListAdapter<Project>(items) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ProjectHolder(FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                setBackgroundColor(Color.TRANSPARENT)
            })
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ProjectHolder).apply {
                val item = items.items[position]
                selectedProject = item
                // A detached page only records the project; SaveActiveProjectTask shows it after
                // the page attaches.
                if (isAttached) {
                    projectsView.showProject(item)
                }
            }
        }

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            (holder as ProjectHolder).apply {
                // Attach and detach must alternate for each holder: a second attach, or a detach
                // without an attach, throws.
                if (isAttached) {
                    throw Exception("already attached")
                }
                // adds the navigation fragment and runs the transaction right away; a page attached
                // again keeps the one it has
                if (!navigationFragment.isAdded) {
                    childFragmentManager.beginTransaction()
                            .add(contentFrame.id, navigationFragment, null)
                            .commitNow()
                }
                isAttached = true
                // With loading over, the task waits 500 ms; a page detached within that time fails
                // the isAttached check, so it neither saves its key nor becomes the active page.
                mainHandler.postDelayed(SaveActiveProjectTask(this), if (loadingActive) {
                    0L
                } else {
                    500L
                })
            }
        }

        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            (holder as ProjectHolder).apply {
                if (!isAttached) {
                    throw Exception("not attached")
                }
                // Unregistering the list adapter and clearing the project undoes what
                // SaveActiveProjectTask set up; a later attach posts a new task that restores
                // both.
                isAttached = false
                projectsView.unregisterAdapter()
                projectsView.showProject(null)
            }
        }

        override fun onChanged() {
            // An empty list has nothing to restore, so the presenter creates one.
            if (items.items.isEmpty()) {
                presenter.createProject(false)
            }

            // The saved page is restored only while FirebaseSync is not active; an empty key, or a
            // key no longer in the list, selects nothing.
            if (!FirebaseSync.isActive()) {
                val selectedKey = getProjectPreferences(this@ProjectsSlideFragment.context!!)
                        .getString(activeProjectKey, "")
                if (selectedKey != null && selectedKey.isNotEmpty()) {
                    val selected = items.items.find { it.key == selectedKey }
                    if (selected != null) {
                        // Selection goes through the presenter, without animation.
                        presenter.selectProject(selected, false)
                    }

                }
            }
        }
    }

    private class SlideLayoutManager(
            context: Context?,
            orientation: Int,
            reverse: Boolean): LinearLayoutManager(context, orientation, reverse) {

        @JvmField var isScrollEnabled = false

        /**
         * Blocks user drags only; scrollToPositionWithOffset in scrollToOffset still repositions
         * pages while this returns false.
         */
        override fun canScrollHorizontally(): Boolean = isScrollEnabled
    }
}
