/*
 * Robolectric tests cover the projects screen: ProjectsSlideFragment in a PermissionActivity, its
 * carousel of project cards, and the project page with its colour list and toolbar. Before each
 * test the signed-in user's stored projects are cleared. Each test stores its projects with
 * project() before calling launch(), which ends any earlier activity and builds a fresh one.
 * touch() and the swipe loop feed synthetic MotionEvents straight into the carousel in its own
 * coordinates, so a gesture such as dragging a card up to reveal Delete runs as a finger's would.
 * idle() runs the looper two seconds, so database round trips and animations settle before the
 * checks.
 */
package app.projects.list

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import app.auth.FirebaseSync
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.color.contrast.ColorMatch
import app.color.query.Card
import app.impression.CollectionCardView
import app.impression.MatchDetailFragment
import app.main.handlers.MatchAcceptor
import app.navigation.PermissionActivity
import app.project.sync.ColorItem
import app.project.sync.Project
import app.ui.projectedit.ProjectHeaderView
import app.ui.projectedit.SlideActionHolder
import com.bratavan.projects.model.ProjectItem
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Date
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {

    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Null until the first launch(); each launch ends the previous activity before building the
     * next.
     */
    private var controller: ActivityController<PermissionActivity>? = null
    /**
     * Projects handed over by the add button, in order.
     */
    private val handed = mutableListOf<Project>()
    private lateinit var slide: ProjectsSlideFragment
    private lateinit var uid: String

    /**
     * Two seconds of looper time lets database callbacks and scroll or fade animations finish.
     */
    private fun idle() = looper.idleFor(Duration.ofSeconds(2))

    /** The root screen as the program starts it, in a fresh activity (the last one ends). */
    private fun launch() {
        // On the first launch controller is null, and nothing is torn down.
        controller?.pause()?.stop()?.destroy()
        // as with a finger on a device: a view leaving the window hands no focus to a button
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        controller = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val activity = controller!!.get()
        // onAddItem records every project it receives and returns true.
        slide = ProjectsSlideFragment().apply { onAddItem = { handed += it; true } }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, slide).commit()
        idle()
    }

    // The cloud stand-in's tree and the signed-in user outlive each test.
    @Before
    fun signedInWithNoProjects() {
        // done runs once the user is signed in. The idle below lets it fire before any test reads
        // uid.
        FirebaseSync.instance.authPromise.done { uid = it.uid }
        // Writing null at the projects key removes every stored project, so each test starts with
        // none.
        FirebaseSync.instance.configReference.child(Project.dbKey).setValue(null)
        idle()
    }

    private fun project(name: String, updated: Long) =
        Project(uid).apply { this.name = name; this.updated = Date(updated); push() }

    /**
     * The carousel's projects, in list order.
     */
    private val items get() = slide.presenter.items.items
    /** The project page in view and the project list it hosts. */
    private val page get() = slide.activePage!!
    private val list get() = page.projectsView
    /**
     * The toolbar of the page's own navigation stack.
     */
    private val toolbar get() = page.navigationFragment.view!!.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)
    private val carousel get() = slide.presenter.recyclerView

    private fun openCarousel() {
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        idle()
        assertTrue(slide.listVisible)
    }

    private fun card(project: Project) =
        carousel.findViewHolderForLayoutPosition(2 + items.indexOf(project)) as ProjectsListFragment.ProjectSummaryHolder

    /** A finger put on the view's centre, moved up by rise pixels and lifted. */
    private fun touch(view: View, rise: Float = 0f) {
        // These are the window positions of the target and of the carousel. Their difference
        // places the target's centre in carousel coordinates, which dispatchTouchEvent expects.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val origin = IntArray(2).also { carousel.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // Eleven events 20 ms apart: down at step 0, moves, up at step 10. The rise grows over the
        // first eight steps and then holds, so with a rise of 100 step 4 is 50 px up, and steps 8
        // to 10 rest at 100.
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            carousel.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20L, action, at[0] - origin[0] + view.width / 2f,
                at[1] - origin[1] + view.height / 2f - rise * minOf(i, 8) / 8, 0))
        }
        idle()
    }

    /** As a finger deletes a project: its card scrolled up, then the Delete button under it tapped. */
    private fun delete(project: Project) {
        // Raising the card 100 px uncovers the Delete button that lies beneath it.
        touch(card(project).itemView.findViewById(R.id.view_project_summary_card), 100f)
        touch(card(project).itemView.findViewById(R.id.view_project_summary_delete))
    }

    /** The cards on screen in place order: each one's name and colour count. */
    private fun cards() = (0 until carousel.childCount).map { carousel.getChildViewHolder(carousel.getChildAt(it)) }
        .filterIsInstance<ProjectsListFragment.ProjectSummaryHolder>().sortedBy { it.layoutPosition }
        .map { it.label.text.lines()[0] to it.colorsView.colors.size }

    /**
     * Starts at child 1, which skips the header at child 0.
     */
    private fun rows() = (1 until list.recyclerView.childCount).map {
        list.recyclerView.getChildViewHolder(list.recyclerView.getChildAt(it)) as SlideActionHolder
    }

    @Test
    fun withNoProjectAFirstOneIsMadeShownAndHandedOnByTheAddButton() {
        launch()
        // single() shows that exactly one project was made for the user.
        val first = items.single()
        assertEquals(uid, first.owner)
        assertEquals(first, list.selectedProject)
        assertEquals(View.GONE, slide.loadingHolder.visibility)

        list.addButton.performClick()
        assertEquals(listOf(first), handed)
    }

    @Test
    fun aNewProjectFromTheCarouselIsSelectedBySwipeAndTapAndRememberedAcrossARestart() {
        val old = project("Old", 1_000_000)
        val oldest = project("Oldest", 500_000)
        launch()
        // Newest first, by update time.
        assertEquals(listOf(old, oldest), items)

        openCarousel()
        // Position 1 makes a new project. The new project goes to the front as the newest and is
        // selected, and the carousel closes.
        carousel.findViewHolderForLayoutPosition(1)!!.itemView.performClick()
        idle()
        val new = items[0]
        assertEquals(listOf(new, old, oldest), items)
        assertEquals(new, list.selectedProject)
        assertFalse(slide.listVisible)

        // a swipe to the left by a card's width and the touch slop, held still before the release
        openCarousel()
        // Thirteen events: the finger moves left 15.8 px per step for ten steps, from x 250 to x
        // 92, and then holds there. At step 11 the clock jumps 3000 ms, so the release carries no
        // speed and the carousel settles on the next card, old.
        val time = SystemClock.uptimeMillis()
        for (i in 0..12) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 12 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            carousel.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100 + i / 11 * 3000, action, 250f - minOf(i, 10) * 15.8f, 100f, 0))
        }
        idle()
        assertEquals(old, list.selectedProject)

        // A relaunch restores the remembered selection, old, without any touch.
        launch()
        assertEquals(old, list.selectedProject)
        openCarousel()
        card(new).itemView.findViewById<View>(R.id.view_project_summary_card).performClick()
        idle()
        assertEquals(new, list.selectedProject)
    }

    @Test
    fun projectsAreDeletedFromTheirCardsAndThePageFollows() {
        val a = project("A", 1_000_000)
        val b = project("B", 2_000_000)
        val c = project("C", 3_000_000)
        launch()
        openCarousel()
        // the Delete button lies under the card: a tap on the name deletes nothing
        touch(card(b).label)
        assertEquals(listOf(c, b, a), items)
        // Deleting b leaves c and a, newest first.
        delete(b)
        assertEquals(listOf(c, a), items)
        // a project no longer listed leaves the carousel where it is, on the centred card
        card(c).itemView.findViewById<View>(R.id.view_project_summary_card).performClick()
        idle()
        // c is the centred card at position 0, so selecting it keeps the carousel at 0.
        assertEquals(0f, slide.presenter.getCurrentPosition())
        slide.presenter.selectProject(b, false)
        idle()
        assertEquals(0f, slide.presenter.getCurrentPosition())

        // Deleting the selected project c moves the selection to a, the only one left.
        delete(c)
        assertEquals(listOf(a), items)
        assertEquals(a, list.selectedProject)
    }

    @Test
    fun cardsShowTheirProjectsAfterAMoveAndAfterADeleteThatFollowsARelaunch() {
        val attic = project("Attic", 1_000_000)
        project("Bathroom", 2_000_000)
        fun accept() {
            // Accepts a colour match into attic's project by its key, which does not depend on the
            // current selection.
            MatchAcceptor(attic.key!!, Ref.ObjectRef()).invoke(ColorMatch(null, Card(7, "C1", "A", "Colour A", 12, LabColor(60.0, 10.0, 5.0))))
            idle()
        }
        launch()
        openCarousel()
        // Tapping attic's name selects it, and deletes nothing because Delete lies under the card.
        touch(card(attic).label)
        accept()
        // Card labels show the names upper-cased. Attic now holds one colour.
        assertEquals(listOf("ATTIC" to 1, "BATHROOM" to 0), cards())
        // and its page, which a rename saves from
        assertEquals(1, list.selectedProject?.colors?.size)

        // After the relaunch, one more colour for attic followed by its deletion must leave only
        // Bathroom's card, with its own count of 0.
        launch()
        openCarousel()
        accept()
        delete(attic)
        assertEquals(listOf("BATHROOM" to 0), cards())
    }

    @Test
    fun aProjectIsRenamedFromItsHeaderWithDoneBackOrFocusLoss() {
        launch()
        val header = list.recyclerView.getChildAt(0) as ProjectHeaderView
        // Each rename opens the editor by tapping the header, types the name, ends the edit one
        // way and lets the save settle.
        fun rename(name: String, end: () -> Unit) {
            header.performClick()
            assertEquals(View.VISIBLE, header.nameField.visibility)
            header.nameField.setText(name)
            end()
            idle()
        }
        // Done on the keyboard saves the name, and the header label shows it upper-cased as its
        // first line.
        rename("Kitchen") { header.nameField.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals("Kitchen", items.single().name)
        assertTrue(header.label.text.startsWith("KITCHEN\n"))

        // Losing focus saves too.
        rename("Hall") { header.nameField.clearFocus() }
        assertEquals("Hall", items.single().name)

        // Back caught by onKeyPreIme also saves, even an empty name. The field then shows its
        // hint, and the label falls back to displayName upper-cased.
        rename("") { header.nameField.onKeyPreIme(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        assertEquals("", items.single().name)
        assertEquals("Project name", header.nameField.hint)
        assertTrue(header.label.text.startsWith(items.single().displayName.uppercase() + "\n"))
    }

    @Test
    fun selectionLeftWithoutAnimationPutsTheHeadersEditorAndButtonAtRest() {
        launch()
        val header = list.recyclerView.getChildAt(0) as ProjectHeaderView
        // Enters selection mode; the header tap that follows opens its name editor.
        toolbar.menu.performIdentifierAction(R.id.fragment_project_actions_select, 0)
        idle()
        header.performClick()
        idle()
        controller!!.pause() // selection and editing end at once
        // Pausing ends both without animation, so the parts rest at once: the field has no offset,
        // and the edit button is hidden and shifted 20 dp to the left.
        assertEquals(0f, header.nameField.translationX)
        assertEquals(0f, header.editButton.alpha)
        assertEquals(-20f * header.resources.displayMetrics.density, header.editButton.translationX)
    }

    /** A project whose colours were saved out of order: A, then C, then B (the newest is C). */
    private fun launchWithColours() {
        val kitchen = project("Kitchen", 1_000_000)
        // Every item uses the same Lab value for the observation and the card; only the code and
        // the time differ.
        for ((code, time) in listOf("A" to 1_000L, "C" to 3_000L, "B" to 2_000L)) {
            val lab = LabColor(60.0, 10.0, 5.0)
            ProjectItem(kitchen.key!!, uid, ColorItem(ColorMatch(Observation(ObservationSource.Demo, listOf(lab), null, "serial"),
                Card(7, "C1", code, "Colour $code", 12, lab)))).apply { this.time = Date(time); save() }
        }
        launch()
    }

    /**
     * The first line of a row's title, trimmed, is the colour's code.
     */
    private fun codes() = rows().map { it.content.titleView.text.lines()[0].trim() }

    @Test
    fun aProjectsPageListsItsColoursNewestFirstAndOpensOnesMatchDetail() {
        launchWithColours()
        assertEquals(listOf("C", "B", "A"), codes())

        // Row 1 is B. Tapping it pushes B's match detail onto the page's stack, titled with the
        // project's name.
        rows()[1].content.performClick()
        idle()
        val detail = page.navigationFragment.navigator!!.currentFrag as MatchDetailFragment
        assertEquals("Kitchen", detail.title)
        assertEquals("B", detail.match!!.color!!.code)
    }

    @Test
    fun twoSelectedColoursAreTrashed() {
        launchWithColours()
        // Selection mode hides the add button until it ends.
        toolbar.menu.performIdentifierAction(R.id.fragment_project_actions_select, 0)
        idle()
        assertEquals(View.GONE, list.addButton.visibility)
        // a second tap unselects
        rows().forEach { it.itemView.performClick() }
        rows()[1].itemView.performClick()
        toolbar.menu.performIdentifierAction(R.id.fragment_project_select_actions_trash, 0)
        idle()
        assertEquals(listOf("B"), codes())
        assertEquals(View.VISIBLE, list.addButton.visibility)
    }

    @Test
    fun aPageShownNoProjectBeforeItsViewIsMadeShowsLoadingOnceMade() {
        launch()
        // loading is set to false and showProject(null) is called before the view exists. The
        // progress bar must still be fully shown once commitNow makes the view.
        val fresh = ProjectListFragment().apply { loading = false }
        fresh.showProject(null)
        slide.childFragmentManager.beginTransaction().add(fresh, null).commitNow()
        assertEquals(1f, fresh.progressBar.alpha)
    }
}
