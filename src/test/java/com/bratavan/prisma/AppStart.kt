/*
 * Drives the app's start for the Robolectric tests and the start runner: one AppStart owns a
 * created DeviceScanner service and at most one MainActivity controller. The scanner is wired into
 * bindService in init, so launch has to come before activity, shown or the row readers are used,
 * and end comes last. The free functions move the main looper forward: idle for a fixed span of
 * looper time, until in short steps with real sleeps until a condition holds.
 */
package com.bratavan.prisma

import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import app.auth.FirebaseSync
import app.projects.list.ProjectsSlideFragment
import app.ui.projectedit.SlideActionHolder
import com.bratavan.scan.device.DeviceScanner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The program's start as Android makes it, for the tests and the launcher: the scanner service
 * that MainActivity binds is created first (Robolectric's bindService creates none), then
 * MainActivity is launched. Animations are off, as on a test device: the scan views' endless
 * blinks and turns would otherwise redraw without end.
 */
class AppStart {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(DeviceScanner::class.java).create()
    /**
     * Null until the first launch; reading activity before then throws.
     */
    private var controller: ActivityController<MainActivity>? = null
    val scanner: DeviceScanner get() = service.get()
    val activity: MainActivity get() = controller!!.get()

    init {
        // the cloud stand-in's tree outlives each test: this start finds no projects
        FirebaseSync.instance.configReference.setValue(null)
        ValueAnimator.setDurationScale(0f)
        // Hands bindService the binder from the scanner's onBind for this component, so
        // MainActivity's binding connects to this very service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, DeviceScanner::class.java), scanner.onBind(Intent()))
    }

    /** A fresh MainActivity; the one before ends (a restart keeps the service). */
    fun launch(): MainActivity {
        // On the first launch controller is null and nothing is ended.
        controller?.pause()?.stop()?.destroy()
        // as with a finger on a device: a view leaving the window hands no focus to a button
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // before idle runs the work it posted.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Ends the activity and the service (which disconnects its device). */
    fun end() {
        controller?.pause()?.stop()?.destroy()
        // The activity is destroyed first, then the service.
        service.destroy()
        idle()
    }

    /**
     * Walks the fragments depth-first, each parent before its children, so fragments nested in
     * child managers, such as those in the sheet, are found too.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /** The fragment of that class on screen, once it is. */
    fun <T : Fragment> shown(type: Class<T>): T {
        // Waits through until, so this fails after 1000 rounds if no resumed fragment of that
        // class appears.
        until { all(activity.supportFragmentManager).any { type.isInstance(it) && it.isResumed } }
        // When several match, the last one in the walk's order is returned.
        return type.cast(all(activity.supportFragmentManager).last { type.isInstance(it) && it.isResumed })
    }

    inline fun <reified T : Fragment> shown() = shown(T::class.java)

    /** The root screen's project page. */
    val page get() = (activity.supportFragmentManager.findFragmentByTag("root") as ProjectsSlideFragment).activePage!!

    /** The page's colour rows, newest first, and their codes. */
    fun colourRows() = page.projectsView.recyclerView.let { list ->
        (1 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as SlideActionHolder }
    }

    /**
     * colourRows skips the list's child 0, so the colour rows start at child 1; the code is taken
     * from the first line of each row's title, trimmed.
     */
    fun colours() = colourRows().map { it.content.titleView.text.lines()[0].trim() }
}

/**
 * Runs the main looper tasks that fall due within ms of looper time, 2000 by default.
 */
fun idle(ms: Long = 2000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The deck answers on its own thread; the main looper then delivers the results. */
fun until(condition: () -> Boolean) {
    // At most 1000 rounds, each giving 20 ms of looper time and then a 5 ms real sleep so that
    // other threads can post their results before the next check.
    repeat(1000) {
        idle(20)
        if (condition()) return
        Thread.sleep(5)
    }
    throw AssertionError("condition not met")
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun RecyclerView.row(i: Int): View = getChildAt(i)
