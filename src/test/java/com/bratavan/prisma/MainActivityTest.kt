/*
 * Launches MainActivity through AppStart and checks the root project screen, a recreation, the
 * disclaimer dialog, the expired-build screen, the Play services failure dialog, and the
 * add-colour sheet with its fan deck path down to a colour added to the project. Network requests
 * are held by the HeldRequests rule, so a test can read or refuse them, and AppStart's end tears
 * down the activity and the service after each test. Deck results arrive from another thread, so
 * the tests wait on them through until.
 */
package com.bratavan.prisma

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import app.auth.HeldRequests
import com.bratavan.duluxcz.android.R
import app.devices.ScanFragment
import app.impression.CollectionFragment
import app.impression.FanDeckFragment
import app.impression.ImpressionFragment
import app.impression.MatchDetailFragment
import app.main.handlers.EmptyServiceConnection
import app.main.handlers.ExpiredFragment
import app.main.handlers.PlayServicesErrorListener
import app.navigation.NavigationFragment
import app.navigation.TabBarFragment
import app.projects.list.ProjectsSlideFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApiNotAvailableException
import com.google.firebase.FirebaseNetworkException
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start: MainActivity as the launcher opens it, and the sheet its add button opens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Requests made during the test are kept in queued rather than sent, and refuse answers one of
     * them with an error.
     */
    @get:Rule
    val requests = HeldRequests()
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppStart and service.
     */
    private val start = AppStart()

    @After
    fun tearDown() = start.end()

    /**
     * ShadowDialog keeps every dialog ever shown, so only the AlertDialogs still showing are
     * counted.
     */
    private fun disclaimer() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { it.isShowing }

    @Test
    fun theRootScreenListsTheProjectsWithTheScannerBoundAndSendsTheLaunchStat() {
        val activity = start.launch()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("root") is ProjectsSlideFragment)
        // The empty text shows because AppStart cleared the project tree before the launch.
        assertEquals("No colours yet", start.page.projectsView.view!!.text(R.id.fragment_project_empty))
        // The binding is recognised by the connection's type among all the connections bound.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.any { it is EmptyServiceConnection })
        // single fails if the launch queued no stat request to that address, or more than one.
        val stat = requests.queued.single { it.url == "https://dashboard.example/api/stat/event" }
        // The body is parsed as JSON and its type field is read.
        assertEquals("launch", JsonParser.parseString(String(stat.body)).asJsonObject["type"].asString)
    }

    @Test
    fun aRecreatedActivityShowsOneRootScreen() {
        // recreate destroys the activity and makes it again; restored fragments plus a new root
        // would give two ProjectsSlideFragments, and single would fail on them.
        start.launch().recreate()
        idle()
        val roots = start.activity.supportFragmentManager.fragments.filterIsInstance<ProjectsSlideFragment>()
        // The one root's view must sit directly under the new activity's fragmentView.
        assertEquals(start.activity.fragmentView, roots.single().view!!.parent)
    }

    @Test
    fun theDisclaimerShowsOnceItsActionOpensTheLinkAndAgreeEndsIt() {
        val activity = start.launch()
        // Exactly one disclaimer shows on the first launch.
        val dialog = disclaimer().single()
        assertEquals("Colours on screen may differ from the paint. Check a sample before you buy.", shadowOf(dialog).message)
        // The positive button opens the link and, as checked below, leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://www.example.com/colours", link.dataString)
        assertTrue(dialog.isShowing)

        // The neutral button agrees and closes the dialog; the next launch, a new activity with
        // the same service, shows no disclaimer, so the agreement outlives the activity.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        assertFalse(dialog.isShowing)
        start.launch()
        assertTrue(disclaimer().isEmpty())
    }

    @Test
    fun aRefusedBuildShowsTheExpiredScreen() {
        val activity = start.launch()
        // The build-authorization request is found by its path and answered with this error
        // message.
        requests.refuse(requests.queued.single { it.url.contains("/api/authorize-build?") }, "Not authorized: build expired")
        idle()
        val expired = activity.supportFragmentManager.fragments.filterIsInstance<ExpiredFragment>().single()
        assertEquals("This version of the app has expired. Please install the latest version.",
            expired.view!!.text(R.id.fragment_expired_text))
    }

    @Test
    fun withoutPlayServicesTheSignInFailureShowsItsDialog() {
        // the sign-in stand-in never lacks Play services: the listener gets the failure the real service gives
        val activity = start.launch()
        // Counts the dialogs so far: a network failure must add none, while a missing Play
        // services API shows the Device Not Supported dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        PlayServicesErrorListener<Exception>(activity).onFail(FirebaseNetworkException("offline"))
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        PlayServicesErrorListener<Exception>(activity).onFail(FirebaseApiNotAvailableException("no Play services"))
        assertEquals("Device Not Supported", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    /**
     * The add button opens the sheet, and shown then waits for a resumed ScanFragment.
     */
    private fun openSheet(): ScanFragment {
        start.page.projectsView.addButton.performClick()
        return start.shown()
    }

    /**
     * The toolbar inside a NavigationFragment's view; its only ImageButton child is clicked as the
     * cross.
     */
    private val NavigationFragment.toolbar get() = view!!.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)

    @Test
    fun addAColourOpensTheSheetWithItsTwoTabsAndTheCrossOrBackClosesIt() {
        val activity = start.launch()
        // Each pass opens the sheet and closes it one way: first with the cross in the scan's
        // parent navigation toolbar, then with the back key.
        for (close in listOf<(ScanFragment) -> Unit>(
                { scan -> NavigationFragment.findParent(scan)!!.toolbar.let { bar -> (0 until bar.childCount).map { bar.getChildAt(it) } }
                    .filterIsInstance<ImageButton>().single().performClick() },
                { activity.onBackPressed() })) {
            val scan = openSheet()
            val tabs = start.shown<TabBarFragment>().view!!.findViewById<TabLayout>(R.id.fragment_tab_bar_bar)
            assertEquals(2, tabs.tabCount)
            // While the sheet is open the main view takes no touches; closing must both clear
            // activity.sheet and let the touches through again.
            assertFalse(activity.fragmentView.userInteractionEnabled)
            close(scan)
            idle()
            assertNull(activity.sheet)
            assertTrue(activity.fragmentView.userInteractionEnabled)
        }
    }

    @Test
    fun theFanDeckTabAddsAColourToTheProjectAndItsPicturesOpenAndCloseTwice() {
        val activity = start.launch()
        openSheet()
        // Tab 1, the second of the two tabs, is the fan deck.
        start.shown<TabBarFragment>().view!!.findViewById<TabLayout>(R.id.fragment_tab_bar_bar).getTabAt(1)!!.select()
        val deck = start.shown<FanDeckFragment>()
        // childCount counts only the rows laid out, so the test waits until the deck's data has
        // arrived and been bound.
        until { deck.recyclerView.childCount == 4 }
        deck.recyclerView.row(0).performClick()
        val grid = start.shown<CollectionFragment>()
        until { grid.recyclerView.childCount == 14 }
        grid.recyclerView.row(5).performClick()
        val detail = start.shown<MatchDetailFragment>()
        until { detail.impressionGallery?.activeImpressionView?.bitmap != null }
        // Done twice: a click opens the full-screen impression and shows fullScreenView, then back
        // removes the fragment and hides the view again.
        repeat(2) {
            detail.impressionGallery!!.activeImpressionView!!.performClick()
            until { activity.supportFragmentManager.fragments.any { it is ImpressionFragment && it.isResumed } }
            assertEquals(View.VISIBLE, activity.fullScreenView.visibility)
            activity.onBackPressed()
            until { activity.supportFragmentManager.fragments.none { it is ImpressionFragment } }
            assertEquals(View.GONE, activity.fullScreenView.visibility)
        }

        // Accepting the match closes the sheet and adds its colour to the project.
        detail.view!!.findViewById<Button>(R.id.fragment_match_detail_accept).performClick()
        until { activity.sheet == null }
        val code = detail.match!!.color!!.code
        // The project's colour list must then hold exactly this code.
        until { start.colours() == listOf(code) }
        // the project's colour opens its match detail on the project page
        start.colourRows().single().content.performClick()
        idle()
        // The project page's own navigator now shows a MatchDetailFragment for that same code.
        assertEquals(code, (start.page.navigationFragment.navigator!!.currentFrag as MatchDetailFragment).match!!.color!!.code)
    }
}
