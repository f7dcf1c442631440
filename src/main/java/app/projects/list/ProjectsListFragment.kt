/*
 * Shows projects as a horizontal carousel of cards, with a leading spacer and a new-project card
 * before them and a trailing spacer after, and keeps the card nearest the middle centred and fully
 * opaque. ProjectsLayoutManager.scrollOffset holds the left-edge distance that centres a card; it
 * is recomputed on resume, configuration change and width change, and both CenteringScroller and
 * instant jumps use it. scrollToPosition returns a promise and keeps at most one open
 * smooth-scroll promise in pendingPromise, and createProject chains that scroll with sign-in and
 * project creation. The project list gets its query once the auth promise resolves.
 */
package app.projects.list

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.BaseListAdapter
import app.auth.FirebaseSync
import app.auth.ObservableList
import app.color.ColorPalette
import app.project.sync.Project
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.SnapHelper
import com.bratavan.projects.view.ProjectColorsView
import com.google.firebase.database.DatabaseError
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Locale

class ProjectsListFragment : Fragment() {

    interface ProgressListener {

        fun scrollToOffset(progress: Float)

        fun onDone(animated: Boolean)
    }

    /**
     * Main-thread handler; CreateProjectFunction posts its delayed progress-done signal here.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Projects ordered by ProjectOrderComparator; UserLoadedCallback sets its query after sign-in.
     */
    val items = ObservableList(Project.parser, ProjectOrderComparator())

    /**
     * Receives the fractional centred position after instant scrolls and item animations, and the
     * done signal from ProgressDoneRunnable.
     */
    var progressListener: ProgressListener? = null

    private val adapter = ProjectsAdapter(items)

    /**
     * Card width in pixels, 150 dp: at density 3 this is 450. Stays 0 until onCreateView.
     */
    private var cardWidth: Float = 0.toFloat()

    /**
     * Set only while a smooth scroll is running. The next scrollToPosition call passes Unit to it
     * through reject and then drops it.
     */
    internal var pendingPromise: Deferred<Unit, Unit, Unit>? = null

    internal lateinit var recyclerView: RecyclerView

    private lateinit var layoutManager: ProjectsLayoutManager

    override fun onPause() {
        // Pairs with adapter.register in onResume, so the adapter is registered only while
        // resumed.
        adapter.unregister()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        adapter.register()

        // The width may have changed while paused, so spacers and scrollOffset are recomputed.
        updateScrollOffset()
    }

    /**
     * Spacer width: the distance from the left edge to a centred 150 dp card. With a 1080 px list
     * and a 450 px card this is 540 - 225 = 315.
     */
    private fun centerOffset(): Int {
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics)
        return (recyclerView.width * 0.5f - width * 0.5f).toInt()
    }

    /**
     * Fractional index of the centred project: 0 when the first project is centred, -1 for the
     * new-project card. It reads the child under the horizontal centre at y 0; a card at layout
     * position 3 with x 90 in a 1080 px list gives 2 + (315 - 90) / 450 - 1 = 1.5.
     */
    internal fun getCurrentPosition(): Float {
        val child = recyclerView.findChildViewUnder(recyclerView.width * 0.5f, 0f)
                ?: return 0f

        val position = recyclerView.getChildLayoutPosition(child) - 1
        val centerX = recyclerView.width * 0.5f
        val childX = child.x
        val offsetX = centerX - cardWidth * 0.5f - childX

        return position + offsetX / cardWidth - 1
    }

    /**
     * Fades each child by its distance from the centre in card widths, clamped to 0..1: alpha 1 at
     * the centre, 0.5 one card or more away, so half a card away gives 0.75.
     */
    internal fun updateItemAlphas() {
        for (index in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(index)
            val centerX = recyclerView.width * 0.5f
            val childCenter = child.x - recyclerView.scrollX + child.width * 0.5f
            val distance = Math.abs(centerX - childCenter) / cardWidth
            child.alpha = 0.5f * (1f - Math.max(0f, Math.min(1f, distance))) + 0.5f
        }
    }

    /**
     * Rebinding every item lets the spacers pick up the new centerOffset; scrollOffset is the left
     * edge of a centred card, 315 px in the 1080 px example.
     */
    private fun updateScrollOffset() {
        adapter.notifyDataSetChanged()
        layoutManager.scrollOffset = (recyclerView.width * 0.5f - cardWidth * 0.5f).toInt()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        updateScrollOffset()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers UserLoadedCallback to set the list's query once sign-in resolves.
        FirebaseSync.instance.authPromise.done(UserLoadedCallback(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must be set before layout, since spacer widths, scrollOffset, positions and alphas all
        // depend on it.
        cardWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150f, resources.displayMetrics)

        layoutManager = ProjectsLayoutManager(context)

        val view = inflater.inflate(R.layout.fragment_projects_list, container, false)

        recyclerView = view.findViewById(R.id.fragment_projects_list_recyclerview)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager
        // Reports position and alpha after item add and remove animations.
        recyclerView.itemAnimator = ProjectsItemAnimator()
        recyclerView.setHasFixedSize(true)
        recyclerView.addOnScrollListener(SlideScrollListener(this))

        // LinearSnapHelper settles a fling on the child whose centre is nearest the list's centre.
        val snapHelper: SnapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)

        // A change of width, such as a resize or rotation, sets the centring offset at once, for a
        // restore that scrolls before the next frame, and recomputes spacer widths after the
        // layout pass: a rebind asked for inside it would be dropped.
        view.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) {
                layoutManager.scrollOffset = (recyclerView.width * 0.5f - cardWidth * 0.5f).toInt()
                view.post { updateScrollOffset() }
            }
        }

        return view
    }

    /**
     * Scrolls to the new-project card, waits through AwaitSignIn, then creates the project. A
     * rejected scroll becomes a plain Exception via RejectWithException and then a DatabaseError
     * via ExceptionWrapFunction, so no project is created.
     */
    fun createProject(smooth: Boolean): Promise<Project, DatabaseError, Unit> {

        return scrollToPosition(1, smooth)

                .then(AwaitSignIn(), RejectWithException)

                .then(CreateProjectFunction(this), ExceptionWrapFunction)

    }

    fun scrollToPosition(position: Int, smooth: Boolean): Promise<Unit, Unit, Unit> {
        // Only one smooth-scroll promise stays open: starting a new scroll rejects the old one.
        if (pendingPromise != null) {
            pendingPromise!!.reject(Unit)
        }

        pendingPromise = null

        val promise = DeferredObject<Unit, Unit, Unit>()

        // Exact float match, meaning the target is already centred, so the promise resolves at
        // once. For createProject's position 1 this holds when getCurrentPosition returns -1.
        if (getCurrentPosition() + 2 == position.toFloat()) {
            progressListener?.scrollToOffset(getCurrentPosition())

            updateItemAlphas()

            promise.resolve(Unit)

            return promise
        }

        if (smooth) {
            // Stays open until settled; a later call to this method rejects it.
            pendingPromise = promise
            recyclerView.smoothScrollToPosition(position)
        } else {
            // Places the item's start scrollOffset pixels from the left, centring it, and resolves
            // at once.
            layoutManager.scrollToPositionWithOffset(position, layoutManager.scrollOffset)

            updateItemAlphas()

            promise.resolve(Unit)
        }

        return promise
    }

    fun selectProject(project: Project, smooth: Boolean) {
        val index = adapter.items.items.indexOf(project)

        // Projects not in the list are ignored.
        if (index == -1) {
            return
        }

        scrollToPosition(adapter.offsetPosition(index), smooth)
    }

    fun deleteProject(project: Project?) {
        if (project == null) return

        project.delete()
    }

    inner class NewProjectHolder : RecyclerView.ViewHolder, View.OnClickListener {

        constructor(view: View) : super(view) {
            view.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The returned promise is not observed here.
            createProject(true)
        }
    }

    inner class ProjectSummaryHolder : RecyclerView.ViewHolder, View.OnClickListener {

        /**
         * Set on each bind; the delete and card click handlers read it.
         */
        var project: Project? = null

        val label: TextView

        val colorsView: ProjectColorsView

        private val deleteButton: Button

        private val scrollView: ScrollView

        constructor(view: View) : super(view) {
            label = itemView.findViewById<View>(R.id.view_project_summary_label) as TextView
            colorsView = itemView.findViewById<View>(R.id.view_project_summary_colors) as ProjectColorsView
            deleteButton = itemView.findViewById<View>(R.id.view_project_summary_delete) as Button
            val card = itemView.findViewById<View>(R.id.view_project_summary_card)
            deleteButton.setOnClickListener { deleteProject(project) }
            scrollView = itemView.findViewById<View>(R.id.view_project_summary_scrollview) as ScrollView
            // On finger lift, settles to expanded when scrolled past half the scrollable range:
            // child 300 and view 200 give delta 100, so scrollY 60 > 50 expands.
            scrollView.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    val child = scrollView.getChildAt(0)
                    val delta = child.height - scrollView.height
                    setExpanded(scrollView.scrollY > delta * 0.5, true)
                }
                // Forward the touch to the delete button lying under the scroll view
                val event = MotionEvent.obtain(motionEvent)
                event.offsetLocation(0f, (deleteButton.height - scrollView.height).toFloat())
                deleteButton.dispatchTouchEvent(event)
                // The copy from obtain is recycled after dispatch.
                event.recycle()
                // Returning false leaves the ScrollView to handle the touch as well.
                false
            }
            card.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val selected = project
            if (selected != null) {
                selectProject(selected, true)
            }
        }

        /**
         * Expanded means scrolled to the bottom of the child and collapsed means the top; animated
         * changes use a spring on SCROLL_Y.
         */
        fun setExpanded(expanded: Boolean, animate: Boolean) {
            val child = scrollView.getChildAt(0)
            val delta = child.height - scrollView.height
            val scrollY = if (expanded) delta else 0

            if (animate) {
                SpringAnimation(scrollView, DynamicAnimation.SCROLL_Y, scrollY.toFloat())
                        .start()
            } else {
                scrollView.scrollTo(0, scrollY)
            }
        }
    }

    /**
     * An add or remove can shift which card is centred, so position and alphas are refreshed when
     * each animation ends.
     */
    private inner class ProjectsItemAnimator : DefaultItemAnimator() {

        override fun onAddFinished(holder: RecyclerView.ViewHolder?) {
            progressListener?.scrollToOffset(getCurrentPosition())

            updateItemAlphas()
        }

        override fun onRemoveFinished(holder: RecyclerView.ViewHolder?) {
            progressListener?.scrollToOffset(getCurrentPosition())

            updateItemAlphas()
        }
    }

    /**
     * Adapter positions: 0 is a spacer, 1 the new-project card, projects start at 2, and a spacer
     * comes last. With 3 projects, projects fill 2 to 4 and the trailing spacer is at 5.
     */
    private inner class ProjectsAdapter(items: ObservableList<Project>) : BaseListAdapter<Project>(items) {

        private val spacerType = 0

        private val newProjectType = 1

        private val summaryType = 2

        override val headerCount: Int
            get() = 2

        override val footerCount: Int
            get() = 1

        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            // Summary cards start collapsed each time they are attached.
            if (holder is ProjectSummaryHolder) {
                holder.setExpanded(false, false)
            }
        }

        override fun getItemViewType(position: Int): Int {
            if (position == 0 || position == headerCount + items.items.size + footerCount - 1) {
                return spacerType
            } else if (position == 1) {
                return newProjectType
            }

            return summaryType
        }

        override fun onItemMoved(snapshot: Project, previousIndex: Int, newIndex: Int) {
            // If the centred project moved, jump without animation so it stays centred at its new
            // index, then notify the move and rebind it with the snapshot as payload.
            if (previousIndex == Math.round(getCurrentPosition())) {
                scrollToPosition(headerCount + newIndex, false)
            }

            notifyItemMoved(headerCount + previousIndex, headerCount + newIndex)
            notifyItemChanged(headerCount + newIndex, snapshot)
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            if (type == summaryType) {
                // Needs an attached activity; activity!! throws otherwise.
                val view = activity!!.layoutInflater
                        .inflate(R.layout.view_project_summary, parent, false)

                return ProjectSummaryHolder(view)
            } else if (type == newProjectType) {
                val view = activity!!.layoutInflater
                        .inflate(R.layout.view_project_new, parent, false)

                return NewProjectHolder(view)
            }

            // Spacers are plain views sized in onBindViewHolder.
            val view = View(parent.context)

            return SpacerHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ProjectSummaryHolder) {
                // Project index is the adapter position minus the two headers.
                val project = items.items[position - headerCount]

                holder.project = project

                val labelText = SpannableStringBuilder()
                // A null project or name shows as ?.
                val displayName = project?.displayName?.uppercase(Locale.getDefault()) ?: "?"
                val displayNameSpan = SpannableString(displayName)

                displayNameSpan.setSpan(AbsoluteSizeSpan(13, true), 0, displayNameSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                displayNameSpan.setSpan(ForegroundColorSpan(Color.BLACK), 0, displayNameSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                labelText.append(displayNameSpan)

                // The location line is appended only when it is non-empty.
                if (project != null && project.location != null && project.location!!.length != 0) {
                    val location = "\n" + project.location

                    val locationSpan = SpannableString(location)

                    locationSpan.setSpan(AbsoluteSizeSpan(11, true), 0, locationSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    locationSpan.setSpan(ForegroundColorSpan(-0x67000000), 0, locationSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    labelText.append(locationSpan)
                }

                holder.label.text = labelText
                holder.colorsView.colors = project?.colors ?: emptyList()
                holder.colorsView.emptyColor = project?.emptyColor ?: ColorPalette.current.defaultColor

                // Rebinding collapses the card so a reused holder does not keep its previous
                // scroll.
                holder.setExpanded(false, false)
            } else if (holder is SpacerHolder) {
                // The trailing spacer is centerOffset wide; the leading one is one card width
                // narrower.
                val offset = centerOffset()
                val width = if (position == 0) offset - cardWidth.toInt() else offset
                val params = layoutManager.generateLayoutParams(ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT))

                holder.view.layoutParams = params
            }
        }

    }

    private class SpacerHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Horizontal, non-reversed layout; scrollOffset is written by the fragment and read for both
     * smooth and instant scrolls.
     */
    class ProjectsLayoutManager(private val context: Context?) : LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {

        var scrollOffset: Int = 0

        override fun smoothScrollToPosition(recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int) {
            // A new CenteringScroller for each request, aimed at position.
            val scroller = CenteringScroller(this, context)
            scroller.targetPosition = position

            startSmoothScroll(scroller)
        }
    }

}
