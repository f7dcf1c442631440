/*
 * Robolectric tests drive NavigationFragment stacks, TabBarFragment, BottomSheetPresenter and the
 * permission request inside one PermissionActivity built for each test. Each test adds fragments
 * into fresh containers in a LinearLayout content view. It then runs the main looper with idle()
 * so fragment transactions and animations settle before it checks lifecycle state and the toolbar.
 * Page is the stack content: it records menu clicks and exits from selection. RootListener counts
 * the Back calls that reach a stack's root. The restore tests call controller.recreate() and look
 * the fragments up again by android.R.id.content, because the old instances are gone.
 */
package app.navigation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.history.StackHistory
import com.bratavan.R
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    /** Stack content: a title (null shows the logo), a menu item 1 and a selection menu item 2. */
    class Page : Fragment(), NavigationFragment.TitleProvider, NavigationFragment.MenuHost {
        override var title: CharSequence? = null
        /**
         * Item ids passed to onOptionsItemSelected, in order; MutableList.add returns true, so
         * every item is reported as handled.
         */
        val clicked = mutableListOf<Int>()
        /**
         * The last (selecting, animate) pair that selectNone received; null until it is called.
         */
        var selectNone: Pair<Boolean, Boolean>? = null

        /**
         * A bare View is enough, because the tests check lifecycle state and the toolbar, never
         * this view's content.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?) = View(context)
        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) { menu.add(0, 1, 0, "General_Continue") }
        /**
         * The menu resource is ignored: any selection menu holds just item 2, which the selection
         * test looks for.
         */
        override fun inflateMenu(menuRes: Int, menu: Menu, inflater: MenuInflater) { menu.add(0, 2, 0, "Delete") }
        override fun selectNone(selecting: Boolean, animate: Boolean) { selectNone = selecting to animate }
        override fun onOptionsItemSelected(item: MenuItem): Boolean = clicked.add(item.itemId)
    }

    /**
     * Answers Back at a stack's root with consume.
     */
    class RootListener(var consume: Boolean) : NavigationFragment.NavigationListener {
        var backs = 0
        /**
         * The count rises whether or not Back is consumed, because also runs after the answer is
         * chosen.
         */
        override fun onBackPressed(fragment: NavigationFragment) = consume.also { backs++ }
        override fun onNavigateUp(fragment: NavigationFragment) {}
    }

    /**
     * setup() takes the activity through create, start and resume, so added fragments reach
     * resumed once the looper runs.
     */
    private val controller = Robolectric.buildActivity(PermissionActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * Replaces the activity's content with a row, so each container() is laid beside the others.
     */
    private val content = LinearLayout(activity).also { activity.setContentView(it) }

    /**
     * Runs the main looper one second ahead, long enough for queued commits and for animations
     * started with animate = true to finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Each stack gets its own container with a fresh id, so several NavigationFragments can exist
     * at once. A width of 0 with weight 1 splits the row evenly, and 800 px gives the containers a
     * height.
     */
    private fun container() = FrameLayout(activity).also {
        it.id = View.generateViewId()
        content.addView(it, LinearLayout.LayoutParams(0, 800, 1f))
    }

    /**
     * priority orders the stacks for Back, and the higher one is asked first, as the back test
     * shows. Pass android.R.id.content as id when the fragment must be found after recreate(),
     * because a container made here does not exist in the recreated activity.
     */
    private fun host(root: Fragment, priority: Int = 0, id: Int = container().id) =
        NavigationFragment.newInstance(root, priority).also {
            activity.supportFragmentManager.beginTransaction().add(id, it).commit()
            idle()
        }

    /**
     * The !! holds because host() idles until the fragment's view exists.
     */
    private val NavigationFragment.toolbar get() = view!!.findViewById<Toolbar>(R.id.fragment_navigation_toolbar)
    /** The toolbar's title text, null while it shows the logo. */
    private fun NavigationFragment.titleText() = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
        .filterIsInstance<ToolbarTitleView>().single().also { assertEquals(1, it.childCount) }
        .getChildAt(0).let { if (it.id == ToolbarTitleView.viewId) null else (it as TextView).text.toString() }
    /**
     * createdFromResId records the resource the drawable was loaded from, so icons are compared by
     * resource id and not by instance.
     */
    private fun NavigationFragment.iconRes() = shadowOf(toolbar.navigationIcon).createdFromResId
    /**
     * Item ids in menu order: 1 marks the normal menu and 2 the selection menu.
     */
    private fun NavigationFragment.menuIds() = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it).itemId }

    @Test
    fun pushAndPopLetTheToolbarFollowTheTopFragment() {
        val root = Page()
        // navigationIconRes takes effect through updateToolbar(). At the root the toolbar shows
        // this icon in place of the back arrow.
        val nav = host(root).apply { navigationIconRes = R.drawable.ic_projects; updateToolbar() }
        assertNull(nav.titleText())
        assertEquals(R.drawable.ic_projects, nav.iconRes())
        // The item added as "General_Continue" is expected to read "Continue" on the toolbar.
        assertEquals("Continue", nav.toolbar.menu.getItem(0).title)

        val second = Page().apply { title = "Second" }
        nav.pushFragment(second, animate = true)
        idle()
        // Pushing detaches the previous top and does not remove it, so the root keeps its state
        // for the pop.
        assertTrue(second.isResumed && root.isDetached)
        assertEquals("Second", nav.titleText())
        assertEquals(R.drawable.arrow_back, nav.iconRes())

        // popFragment reports whether anything was popped: true here, and false once only the root
        // is left.
        assertTrue(nav.popFragment(animate = true))
        idle()
        // The popped page is removed outright, while the root is attached again and resumed with
        // its logo and icon.
        assertFalse(second.isAdded)
        assertTrue(root.isResumed)
        assertNull(nav.titleText())
        assertEquals(R.drawable.ic_projects, nav.iconRes())
        assertFalse(nav.popFragment(animate = true))
    }

    @Test
    fun backGoesToTheHighestVisibleStackThenPopsThenAsksTheRootListener() {
        // There are two stacks: pages at priority 0 declines Back at its root, and sheet at
        // priority 10 consumes it.
        val pages = host(Page(), 0).apply { backListener = RootListener(false) }
        val sheet = host(Page(), 10).apply { backListener = RootListener(true) }
        pages.pushFragment(Page(), false)
        sheet.pushFragment(Page(), false)
        idle()

        // The first Back goes to the higher-priority sheet, which pops its pushed page and leaves
        // pages untouched.
        activity.onBackPressed()
        assertTrue(sheet.navigator!!.isRootFragment())
        assertFalse(pages.navigator!!.isRootFragment())
        // The sheet is now at its root, so Back reaches its listener. The listener consumes it,
        // and dispatch stops before pages.
        activity.onBackPressed()
        assertEquals(1, (sheet.backListener as RootListener).backs)
        assertFalse(pages.navigator!!.isRootFragment())

        // a stack that is not visible is not asked
        sheet.userVisible = false
        // The hidden state takes effect through dispatchVisibility before Back is routed again.
        sheet.dispatchVisibility()
        activity.onBackPressed()
        // With the sheet hidden, Back falls to pages and pops its page, and the sheet's count
        // stays at 1.
        assertTrue(pages.navigator!!.isRootFragment())
        assertEquals(1, (sheet.backListener as RootListener).backs)
    }

    @Test
    fun selectionModeSwapsTheMenuAndItsItemsRun() {
        val page = Page()
        val nav = host(page)
        // Setting a menu resource enters selection mode: Page.inflateMenu supplies item 2, and the
        // icon turns to the back arrow.
        nav.setMenuRes(1)
        assertEquals(listOf(2), nav.menuIds())
        assertEquals(R.drawable.arrow_back, nav.iconRes())
        // performIdentifierAction routes item 2 to the page's onOptionsItemSelected.
        nav.toolbar.menu.performIdentifierAction(2, 0)
        assertEquals(listOf(2), page.clicked)

        // Back in selection mode leaves that mode and pops nothing. selectNone receives selecting
        // false with animate true, and the normal menu returns.
        activity.onBackPressed()
        assertEquals(false to true, page.selectNone)
        assertEquals(listOf(1), nav.menuIds())
    }

    @Test
    fun tabsSwitchAndReselectingOneClearsItsStack() {
        // Both stacks are made here but attached by the tab bar, which adds only the selected tab.
        val first = NavigationFragment.newInstance(Page(), 10)
        val second = NavigationFragment.newInstance(Page(), 10)
        val tabBar = TabBarFragment().apply {
            tabs = listOf(TabBarFragment.Tab(first, R.drawable.tab_scan_neutral, R.drawable.tab_scan_highlighted),
                TabBarFragment.Tab(second, R.drawable.tab_fandeck_neutral, R.drawable.tab_fandeck_highlighted))
        }
        activity.supportFragmentManager.beginTransaction().add(container().id, tabBar).commit()
        idle()
        assertTrue(first.isResumed && !second.isAdded)

        val bar = tabBar.view!!.findViewById<TabLayout>(R.id.fragment_tab_bar_bar)
        // Switching tabs detaches the old stack, keeping its fragments, and adds the new one.
        bar.getTabAt(1)!!.select()
        idle()
        assertTrue(second.isResumed && first.isDetached)

        val pushed = Page()
        second.pushFragment(pushed, true)
        idle()
        // Selecting the tab that is already selected pops its stack back to the root, and the
        // pushed page is removed.
        bar.getTabAt(1)!!.select()
        idle()
        assertTrue(second.navigator!!.isRootFragment())
        assertFalse(pushed.isAdded)
    }

    @Test
    fun theSelectedTabIsSelectedAgainAfterRestoring() {
        val tabBar = TabBarFragment().apply {
            tabs = listOf(TabBarFragment.Tab(NavigationFragment.newInstance(Page(), 10), R.drawable.tab_scan_neutral, R.drawable.tab_scan_highlighted),
                TabBarFragment.Tab(NavigationFragment.newInstance(Page(), 10), R.drawable.tab_fandeck_neutral, R.drawable.tab_fandeck_highlighted))
        }
        // The tab bar goes into android.R.id.content so that the recreated activity has the same
        // container and the restored tab bar can be found by it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tabBar).commit()
        idle()
        tabBar.view!!.findViewById<TabLayout>(R.id.fragment_tab_bar_bar).getTabAt(1)!!.select()
        idle()

        // recreate() saves and rebuilds the activity. The checks below use the new instance,
        // because the old fragments are destroyed.
        controller.recreate()
        idle()
        val restored = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as TabBarFragment
        // The restored bar attaches the tab it saved, tab 1, and leaves tab 0 unadded; the
        // TabLayout's selection matches.
        assertTrue(restored.tabs[1].fragment.isResumed && !restored.tabs[0].fragment.isAdded)
        assertEquals(1, restored.view!!.findViewById<TabLayout>(R.id.fragment_tab_bar_bar).selectedTabPosition)
    }

    @Test
    fun theStackSurvivesSavingAndRestoring() {
        // Pushing two pages on the root makes a stack three deep to save.
        val nav = host(Page(), id = android.R.id.content)
        nav.pushFragment(Page(), false)
        nav.pushFragment(Page().apply { title = "Top" }, false)
        idle()

        controller.recreate()
        idle()
        val restored = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as NavigationFragment
        // currentFrag is a restored Page, not the instance that was pushed, so only its type and
        // state are checked.
        val top = restored.navigator!!.currentFrag!!
        assertTrue(top is Page && top.isResumed)
        // Two pops lead from the restored third level to the restored root, which must come back
        // resumed.
        restored.popFragment(false)
        restored.popFragment(false)
        idle()
        assertTrue(restored.navigator!!.isRootFragment())
        assertTrue(restored.navigator!!.currentFrag!!.isResumed)
    }

    @Test
    fun aHistoryPopsFragmentsFirstThenItsEntriesAtTheRoot() {
        val nav = host(Page())
        nav.pushFragment(Page(), false)
        idle()
        // A history of three entries sits over a stack with one pushed page.
        val history = StackHistory(nav.navigator!!).apply { push(0); push(1); push(0) }
        // While a page is pushed, popTo pops that fragment and leaves the entries alone. One page
        // is popped, the size stays 3 and the result is true.
        assertTrue(history.popTo(1, null))
        idle()
        assertTrue(nav.navigator!!.isRootFragment())
        assertEquals(3, history.size())
        // at the root each pass takes two entries until at most one is left
        assertFalse(history.popTo(1, null))
        assertEquals(1, history.size())
    }

    @Test
    fun theSheetShowsAFragmentReportsItsSlideAndHidingRemovesIt() {
        // TouchBlockingLayout is the sheet's container, sized like the other containers so the
        // sheet has room to lay out and slide.
        val sheetView = TouchBlockingLayout(activity)
        content.addView(sheetView, LinearLayout.LayoutParams(0, 800, 1f))
        val background = View(activity)
        val page = Page()
        val slides = mutableListOf<Float>()
        var hidden = 0
        // Runs pending layout before the sheet is shown.
        idle()

        // show() adds the page into sheetView. The listener set just after still hears the opening
        // slide, because the slide arrives only when the looper runs.
        val presenter = BottomSheetPresenter.show(activity, sheetView, background, page)
        presenter.listener = object : BottomSheetPresenter.SheetListener {
            override fun onSheetSlide(presenter: BottomSheetPresenter, slideOffset: Float) { slides += slideOffset }
            override fun onSheetHidden(presenter: BottomSheetPresenter) { hidden++ }
        }
        idle()
        assertTrue(page.isResumed)
        assertEquals(1, sheetView.childCount)
        // A fully opened sheet reports a slide offset of 1.
        assertEquals(1f, slides.last(), 0.01f)

        // Collapsing hides the sheet completely. The fragment and its view go, onSheetHidden fires
        // once, the last slide is 0 and the background ends fully opaque.
        presenter.setExpanded(false)
        idle()
        assertFalse(page.isAdded)
        assertEquals(0, sheetView.childCount)
        assertEquals(1, hidden)
        assertEquals(0f, slides.last(), 0.01f)
        assertEquals(1f, background.alpha, 0f)
    }

    @Test
    fun aPermissionRequestSettlesOnTheAnswerAndTheRationaleAsksAgain() {
        val permission = Manifest.permission.ACCESS_COARSE_LOCATION
        // Plays back the system's answer to the latest request. The request must name only this
        // permission, and the result array carries the grant or the denial.
        fun answer(result: Int) {
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(permission, request.requestedPermissions.single())
            // delivered as the system does, which also ends the activity's request in flight
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
            idle()
        }
        // Each request returns a promise that settles from the answer: a grant resolves it and a
        // denial rejects it.
        val granted = activity.requestPermission(permission, null)
        answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(granted.isResolved)
        val denied = activity.requestPermission(permission, null)
        answer(PackageManager.PERMISSION_DENIED)
        assertTrue(denied.isRejected)

        // When the platform asks for a rationale, the request first shows the given text in a
        // dialog and the promise waits.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val explained = activity.requestPermission(permission, "General_Continue")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Continue", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The flag is cleared again before the positive click, so the click leads to a system
        // request that answer() can find.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, false)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The promise is still pending, because the click only starts the system request, which
        // answer() then settles.
        assertTrue(explained.isPending)
        answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(explained.isResolved)
        // the rationale dismissed with Back refuses
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val dismissed = activity.requestPermission(permission, "General_Continue")
        // cancel() is what Back does on a dialog, and it leaves this promise rejected.
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertTrue(dismissed.isRejected)
    }
}
