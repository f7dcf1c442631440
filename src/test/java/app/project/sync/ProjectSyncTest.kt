/*
 * Robolectric tests sync Project and ProjectItem records through Firebase queries into
 * ObservableList and BaseListAdapter, the way the list screens use them. Each test registers an
 * adapter, points its list at a query with setQuery, and pushes or saves records. It then idles
 * the main looper so the database callbacks arrive before it checks the items. The owner key is
 * random for each test, so a query by owner sees only that test's projects. Adapter records row
 * moves, so an ordering change can be checked as a single move.
 */
package app.project.sync

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.BaseListAdapter
import app.auth.ObservableList
import app.color.Illuminant
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.color.contrast.ColorMatch
import app.color.query.Card
import app.projects.list.ProjectOrderComparator
import com.bratavan.projects.model.ProjectItem
import com.google.firebase.database.DataSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ProjectSyncTest {

    private val looper = shadowOf(Looper.getMainLooper())
    // the database stand-in's tree outlives each test: every test has an owner of its own
    private val owner = UUID.randomUUID().toString()

    /** A list screen's adapter, recording what it tells its RecyclerView. */
    private class Adapter<T>(list: ObservableList<T>) : BaseListAdapter<T>(list) {
        // One entry for each onItemRangeMoved call, written as "moved from>to"; other
        // notifications are not recorded.
        val heard = mutableListOf<String>()

        init {
            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeMoved(from: Int, to: Int, count: Int) {
                    heard += "moved $from>$to"
                }
            })
        }

        // These adapters are never attached to a RecyclerView, so no holder is ever created.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = throw UnsupportedOperationException()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    }

    /**
     * Saves at once with push(). updated is the time that the newest-first order uses where a
     * ProjectOrderComparator is given.
     */
    private fun project(name: String, updated: Long) = Project(owner).apply {
        this.name = name
        this.updated = Date(updated)
        push()
    }

    @Test
    fun aProjectChangedWhileItsRowIsCachedOffScreenShowsTheChangeWhenBack() {
        val projects = ObservableList(Project.parser)
        // Rows show project names and are 100 px tall, so the 300 px list shows three rows.
        val rows = object : BaseListAdapter<Project>(projects) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply { height = 100 }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = projects.items[position].name
            }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = rows }
        activity.setContentView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300))
        // The adapter is registered before the query is set, in the same order as on a screen.
        rows.register()
        projects.setQuery(Project.queryByOwner(owner))
        // Six projects, more than the three visible rows, so the list can scroll.
        val first = project("First", 0)
        (1..5).forEach { project("P$it", 0) }
        looper.idle()
        list.scrollBy(0, 150) // the first row leaves the screen for the recycler's cache
        // The rename reaches the list while row 0 is off screen. Scrolling back must show the new
        // name, not the cached row's old text.
        first.name = "Renamed"
        first.push()
        looper.idle()
        list.scrollBy(0, -150)
        assertEquals("Renamed", (list.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text.toString())
    }

    @Test
    fun theUsersProjectsAreListedNewestFirstAndFollowChanges() {
        // as the projects carousel: registered on resume, pointed at the owner once signed in
        val projects = ObservableList(Project.parser, ProjectOrderComparator())
        val adapter = Adapter(projects)
        adapter.register()
        projects.setQuery(Project.queryByOwner(owner))
        val older = project("Older", 1_000_000)
        val newer = project("Newer", 2_000_000)
        // A project of another owner falls outside the query and is never listed.
        Project("someone else").push()
        looper.idle()
        // displayName gives the name when one is set.
        assertEquals(listOf("Older", "Newer"), listOf(older, newer).map { it.displayName })
        // Newest first: an update time of 2 000 000 sorts before 1 000 000.
        assertEquals(listOf("Newer", "Older"), projects.items.map { it.name })

        // A new colour and a later time, 3 000 000, move Older from index 1 to 0, and this is
        // heard as one move.
        older.addColor(LabColor(50.0, 10.0, -5.0))
        older.updated = Date(3_000_000)
        older.push()
        looper.idle()
        assertEquals(listOf("Older", "Newer"), projects.items.map { it.name })
        assertEquals(listOf("moved 1>0"), adapter.heard)
        var fetched: Project? = null
        // fetch reads the stored project back. The third Lab value, -5.0, must come back as
        // blueYellow.
        Project.fetch(older.key!!).done { fetched = it }
        looper.idle()
        assertEquals(-5.0, fetched!!.colors!!.single().blueYellow, 0.0)

        // Deleting removes the project from the list and makes a later fetch of its key fail.
        newer.delete()
        looper.idle()
        assertEquals(listOf(older), projects.items)
        var refused = false
        Project.fetch(newer.key!!).fail { refused = true }
        looper.idle()
        assertTrue(refused)
        // unregister empties the list.
        adapter.unregister()
        assertTrue(projects.items.isEmpty())
    }

    @Test
    fun snapshotsMappedToNothingAreSkippedInAnUnorderedList() {
        val named = ObservableList(object : ObservableList.Mapping<Project> {
            // A Mapping that returns null for a snapshot drops it, so the project with an empty
            // name is never listed.
            override fun map(snapshot: DataSnapshot) = Project.parser.map(snapshot)?.takeIf { it.name.isNotEmpty() }
        })
        Adapter(named).register()
        named.setQuery(Project.queryByOwner(owner))
        project("", 0)
        project("Named", 0)
        looper.idle()
        assertEquals(listOf("Named"), named.items.map { it.name })
    }

    @Test
    fun aProjectsItemsAreListedNewestFirstAndReadBackWhole() {
        val first = project("First", 0)
        val second = project("Second", 0)
        // One Lab value serves as both the observation and the card, so each match's deltaE is 0.
        val lab = LabColor(61.5, -3.25, 20.0, Illuminant.D65_2)
        // Each call stores one colour item under a project at its own time. C is saved last, with
        // the latest time.
        fun save(project: Project, code: String, time: Long) =
            ProjectItem(project.key!!, owner, ColorItem(ColorMatch(
                Observation(ObservationSource.Demo, listOf(lab), null, "serial"),
                Card(7, "C1", code, "Colour $code", 12, lab)))).apply { this.time = Date(time); save() }
        save(first, "A", 1_000_000)
        save(second, "B", 2_000_000)
        save(first, "C", 3_000_000)

        // as a project's page: registered, then pointed at the project it shows, then at another
        val items = ObservableList(ProjectItem.factory)
        Adapter(items).register()
        items.setQuery(first.itemsQuery)
        looper.idle()
        // Only first's items are listed, newest first: C at 3 000 000 before A at 1 000 000. B
        // belongs to second.
        val colors = items.items.map { (it.detail as ColorItem).color }
        assertEquals(listOf("C", "A"), colors.map { it.color!!.code })

        val match = colors[0]
        // An item keeps the project key and owner it was saved with.
        assertEquals(listOf(first.key, owner), items.items[0].let { listOf(it.projectId, it.owner) })
        assertEquals(listOf("C1", "Colour C", 12), match.color!!.let { listOf(it.collection, it.name, it.page) })
        assertEquals(ObservationSource.Demo, match.observation!!.source)
        assertEquals(lab.toString(), match.lab.toString())
        assertEquals(0.0, match.deltaE!!, 1e-9)

        // setQuery switches the list to another project's items, replacing the old ones.
        items.setQuery(second.itemsQuery)
        looper.idle()
        assertEquals(listOf("B"), items.items.map { (it.detail as ColorItem).color.color!!.code })
        // Setting state.query directly also switches the list, here back to first's two items.
        items.state.query = first.itemsQuery
        looper.idle()
        assertEquals(listOf("C", "A"), items.items.map { (it.detail as ColorItem).color.color!!.code })
    }
}
