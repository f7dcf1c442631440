/*
 * Tests the fan deck's browsing screens: the collection list, a collection's grid, the match
 * detail and its accept button, search across the deck and within one collection, the
 * active-collections selector, and the ΔE label. Each root fragment is hosted in a
 * NavigationFragment inside a PermissionActivity. Navigation pushes fragments onto that host, so
 * nav.top reads the one in front. The deck answers queries on another thread, so until idles the
 * main looper and polls a condition.
 */
package app.impression

import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Looper
import android.text.Spannable
import android.text.style.ImageSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.color.Illuminant.D65_10
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.color.contrast.ColorMatch
import app.color.query.Card
import app.color.query.Collection
import app.navigation.NavigationFragment
import app.navigation.PermissionActivity
import com.bratavan.deck.InsetColorView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FanDeckTest {

    /**
     * A fresh, fully set up activity is built for each test instance.
     */
    private val activity = Robolectric.buildActivity(PermissionActivity::class.java).setup().get()
    /**
     * Collects the matches handed to onItemSelected, so the test can see what accept delivered.
     */
    private val accepted = mutableListOf<ColorMatch>()

    // The deck answers on its own thread; the main looper then delivers the results.
    private fun until(condition: () -> Boolean) {
        // The looper is idled before each check, so results already posted are seen at once. After
        // 1000 tries of 5 ms the wait fails with an AssertionError.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("condition not met")
    }

    /**
     * The host is added over the content view, and the wait holds until the root fragment is
     * resumed, so its views and lists exist.
     */
    private fun host(root: Fragment) = NavigationFragment.newInstance(root, 0).also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commit()
        until { root.isResumed }
    }

    /**
     * The fragment now in front of the host's navigator. It fails if the navigator or its current
     * fragment is missing.
     */
    private val NavigationFragment.top get() = navigator!!.currentFrag!!
    /**
     * Only rows already laid out as children can be read, which is why the tests wait on
     * childCount first.
     */
    private fun RecyclerView.text(row: Int, id: Int) = getChildAt(row).findViewById<TextView>(id)

    @Test
    fun aCollectionOpensAsAGridAndAColourOpensItsMatchDetailWhoseAcceptReachesTheFilter() {
        // The listener records the match and returns true.
        val deck = FanDeckFragment().apply { onItemSelected = { accepted += it; true } }
        val nav = host(deck)
        val list = deck.recyclerView
        until { list.childCount == 4 }
        assertEquals("Essentials", list.text(0, R.id.fragment_collections_collection_name).text)
        // The fourth collection has no brand, so its brand view is hidden.
        assertEquals(View.GONE, list.text(3, R.id.fragment_collections_collection_brand).visibility)

        list.getChildAt(0).performClick()
        // Opening the collection pushes a grid that must lay out all 14 ESS colours.
        until { (nav.top as? CollectionFragment)?.recyclerView?.childCount == 14 }
        val grid = nav.top as CollectionFragment
        assertEquals("Essentials", grid.title)

        // Child 11 of the grid is ESS 112.
        grid.recyclerView.getChildAt(11).performClick()
        until { nav.top is MatchDetailFragment }
        val detail = nav.top as MatchDetailFragment
        val label = (detail.view!!.findViewById<InsetColorView>(R.id.fragment_match_detail_color).getChildAt(0) as TextView).text
        // The colour's label starts with its code, a newline, then the number, name and collection
        // name separated by slashes.
        assertTrue(label.startsWith("ESS 112\n  3 / Sky Blue / Essentials"))
        detail.view!!.findViewById<Button>(R.id.fragment_match_detail_accept).performClick()
        // Accept hands exactly one match, for the tapped card, to the deck's onItemSelected.
        assertEquals("ESS 112", accepted.single().color!!.code)
    }

    @Test
    fun searchListsTheColoursWithEveryWordInAllOrOneCollection() {
        val deck = FanDeckFragment()
        val nav = host(deck)
        val item = nav.view!!.findViewById<Toolbar>(com.bratavan.R.id.fragment_navigation_toolbar).menu.findItem(R.id.action_search)
        assertEquals("Search", item.title)
        // Tapping the toolbar's Search touchable expands the search view. The query keeps its
        // double space, which the deck still treats as two words.
        nav.view!!.touchables.single { it.contentDescription == "Search" }.performClick()
        deck.searchView!!.setQuery("deep  blue", false)
        // The wait covers both the adapter count and the laid-out row, because the results arrive
        // asynchronously.
        until { deck.recyclerView.adapter!!.itemCount == 1 && deck.recyclerView.childCount == 1 }
        assertTrue((deck.recyclerView.getChildAt(0) as CollectionCardView).titleView.text.startsWith("ESS 113"))
        deck.recyclerView.getChildAt(0).performClick()
        until { nav.top is MatchDetailFragment }
        // After going back from the detail, the deck must still show its query and its result.
        activity.onBackPressed()
        until { nav.top === deck && deck.recyclerView.childCount > 0 }
        assertEquals("deep  blue", deck.searchView!!.query.toString())
        assertTrue((deck.recyclerView.getChildAt(0) as CollectionCardView).titleView.text.startsWith("ESS 113"))
        // Clearing the query brings back the same collectionsAdapter instance, not a new one.
        deck.searchView!!.setQuery("", false)
        assertSame(deck.collectionsAdapter, deck.recyclerView.adapter)

        deck.showCollection(Collection.findByCode("URB"))
        until { nav.top is CollectionFragment }
        val urban = nav.top as CollectionFragment
        // The query is fed straight to the collection fragment. "grey" within URB gives 4 colours,
        // the same as the DeckTest search.
        urban.onQueryTextChange("grey")
        until { urban.searchAdapter.itemCount == 4 && urban.recyclerView.childCount > 0 }
        assertSame(urban.searchAdapter, urban.recyclerView.adapter)
        urban.recyclerView.getChildAt(0).performClick()
        // This host sets no onItemSelected, so the detail opened from a search hides its accept
        // button.
        until { nav.top is MatchDetailFragment }
        // nothing takes a match here: no accept button
        assertEquals(View.GONE, nav.top.view!!.findViewById<Button>(R.id.fragment_match_detail_accept).visibility)
    }

    @Test
    fun theActiveCollectionsKeepOneCheckedAndReportEveryChange() {
        var changes = 0
        val select = CollectionsFragment().apply {
            // The selection is preset to ESS, and the counter is attached before the fragment is
            // hosted.
            selected = hashSetOf(Collection.findByCode("ESS")!!)
            onChanged = Runnable { changes++ }
        }
        host(select)
        val rows = select.view!!.findViewById<RecyclerView>(R.id.fragment_collections_list)
        until { rows.childCount == 4 }
        // Returns the indices of the rows whose checkbox is ticked.
        fun checked() = (0 until 4).filter { rows.getChildAt(it).findViewById<CheckBox>(R.id.fragment_selection_collections_collection_checkbox).isChecked }
        assertEquals(listOf(0), checked())

        // Clicking the only checked row leaves it checked, because at least one collection always
        // stays active.
        rows.getChildAt(0).performClick()
        assertEquals(listOf(0), checked())
        rows.getChildAt(2).performClick()
        rows.getChildAt(0).performClick()
        assertEquals(listOf(2), checked())
        assertEquals(listOf("URB"), select.selected.map { it.code })
        // The refused click on row 0 counts too: it and the two clicks after it make 3 reports.
        assertEquals(3, changes)
    }

    @Test
    fun theLabelShowsTheDeltaEIndicatorAndNumber() {
        val card = Card(13, "ESS", "ESS 113", "Deep Ocean Blue", 4, LabColor(50.0, 0.0, -82.7485, D65_10))
        // Only a changes between calls. 2.6772 gives the reference pair of ΔE 2.0425, and 40.0
        // gives a distant colour. The DisplayConfig decides whether the number is printed.
        fun label(a: Double, number: Boolean) = ColorMatch(Observation(ObservationSource.Manual,
                listOf(LabColor(50.0, a, -79.7751, D65_10)), null, null), card)
                .buildLabel(activity, null, DisplayConfig().apply { deltaNumberEnabled = number })
        // Finds the single ImageSpan whose drawable is a LayerDrawable, takes its first layer as a
        // ShapeDrawable, and returns that shape's paint colour.
        fun dot(label: Spannable) = ((label.getSpans(0, label.length, ImageSpan::class.java).map { it.drawable }
                .filterIsInstance<LayerDrawable>().single().getDrawable(0)) as ShapeDrawable).paint.color

        val good = label(2.6772, true)
        // A ΔE of 2.0425 prints with one decimal as "dE2000 2.0", and such a close match gets a
        // green dot.
        assertEquals("ESS 113  \n  4 / Deep Ocean Blue / Essentials\ndE2000 2.0", good.toString())
        assertEquals(0xff00ff00.toInt(), dot(good))
        // The distant colour gets a red dot. With deltaNumberEnabled false, the number line is
        // left out.
        val poor = label(40.0, false)
        assertEquals(0xffff0000.toInt(), dot(poor))
        assertFalse(poor.contains("dE2000"))
    }
}
