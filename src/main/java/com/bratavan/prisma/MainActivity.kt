/*
 * Hosts the app's screen as three stacked full-size layers in a coordinator layout: the root
 * projects fragment, a bottom sheet with scan and fan-deck tabs, and a full-screen layer for
 * pushed fragments. Sheet slide callbacks store sheetOffset, which applyStatusBarTint turns into a
 * blend of the theme's primary colour toward black for the root background and status bar. The
 * fullScreen flag makes entering and leaving the full-screen layer each happen once. Configuration
 * and Firebase auth promises started in onCreate pass their outcomes to listener objects, and a
 * scanner service stays bound from onStart to onStop.
 */
package com.bratavan.prisma

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import app.auth.AppConfiguration
import app.auth.FirebaseSync
import app.auth.InstallStat
import app.auth.Translation
import app.devices.ScanFragment
import app.impression.FanDeckFragment
import app.color.query.Collection
import app.main.handlers.AddItemFunction
import app.main.handlers.DialogShowListener
import app.main.handlers.EmptyServiceConnection
import app.main.handlers.ExpiredListener
import app.main.handlers.MatchAcceptor
import app.main.handlers.NavigationBackListener
import app.main.handlers.PlayServicesErrorListener
import app.main.handlers.ServicesReadyListener
import app.navigation.BottomSheetPresenter
import app.navigation.FragmentChangeListener
import app.navigation.NavigationFragment
import app.navigation.PermissionActivity
import app.navigation.TabBarFragment
import app.navigation.TouchBlockingLayout
import app.projects.list.ProjectsSlideFragment
import app.util.asV2
import com.bratavan.duluxcz.android.R
import com.bratavan.scan.device.DeviceScanner
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import kotlin.jvm.internal.Ref

/**
 * Receives slide and hide callbacks from the presenter created in showSheet, and onFragmentChanged
 * and onCancelled to open and close the full-screen layer.
 */
class MainActivity : PermissionActivity(), BottomSheetPresenter.SheetListener, FragmentChangeListener {

    lateinit var rootLayout: CoordinatorLayout
    lateinit var fragmentView: TouchBlockingLayout
    /**
     * Unlike the other two layers it gets no generated id; showSheet passes the view itself to
     * BottomSheetPresenter.show.
     */
    private lateinit var sheetView: TouchBlockingLayout
    lateinit var fullScreenView: TouchBlockingLayout

    /**
     * Non-null while a sheet is showing; showSheet returns early when it is set, so only one sheet
     * exists at a time, and onSheetHidden clears it.
     */
    var sheet: BottomSheetPresenter? = null
        private set
    /**
     * Last slide offset from the presenter, read by applyStatusBarTint; 0 before any sheet and
     * after one hides.
     */
    private var sheetOffset = 0f
    /**
     * True from onFragmentChanged until onCancelled; each of the two ignores a call that finds the
     * flag already in its target state.
     */
    private var fullScreen = false

    /**
     * Boolean preference that, when true, makes showDisclaimer return before building the dialog;
     * an absent value counts as false.
     */
    val disclaimerKey = "DisclaimerAccepted"

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Required for the window.statusBarColor set in applyStatusBarTint to be drawn.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // First tint uses the current sheetOffset, which is 0 here, giving the plain primary
        // colour.
        applyStatusBarTint()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout
        window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        rootLayout = CoordinatorLayout(this)
        rootLayout.setBackgroundColor(Color.BLACK)
        setContentView(rootLayout)

        fragmentView = TouchBlockingLayout(this)
        fragmentView.id = View.generateViewId()
        fragmentView.fitsSystemWindows = true
        rootLayout.addView(fragmentView, CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT))

        sheetView = TouchBlockingLayout(this)
        sheetView.fitsSystemWindows = true
        sheetView.visibility = View.GONE
        rootLayout.addView(sheetView, CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT))

        fullScreenView = TouchBlockingLayout(this)
        fullScreenView.id = View.generateViewId()
        fullScreenView.visibility = View.GONE
        // Added last, so this layer draws above the fragment and sheet layers when visible.
        rootLayout.addView(fullScreenView, CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT))

        Collection.initialize()

        // Root fragment
        // A root restored after a recreation is bound to the previous fragmentView's generated id,
        // which no view here has: a new root takes its place rather than stacking over it.
        supportFragmentManager.findFragmentByTag("root")?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
        val rootFragment = ProjectsSlideFragment()
        rootFragment.onAddItem = AddItemFunction(this)
        // The "root" tag is what the removal above looks up after a recreation.
        supportFragmentManager.beginTransaction().add(fragmentView.id, rootFragment, "root").commit()

        // Only failure is handled; ExpiredListener receives it together with this activity.
        AppConfiguration.instance.authorize().asV2()
            .fail(ExpiredListener(this))

        FirebaseSync.instance.authPromise.asV2()
            .fail(PlayServicesErrorListener(this))
            .done(ServicesReadyListener(this))
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates DeviceScanner if needed and keeps it alive while bound; onStop
        // unbinds, so the binding follows the visible period.
        bindService(Intent(this, DeviceScanner::class.java), scannerConnection, Context.BIND_AUTO_CREATE)

        // Stats
        InstallStat.sendStat("launch")
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("start").setCategory("app").build())
    }

    override fun onStop() {
        super.onStop()
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("stop").setCategory("app").build())
        // Must be the same connection instance passed to bindService.
        unbindService(scannerConnection)
    }

    /**
     * On devices whose manufacturer matches this, the light-status-bar flag is never changed; the
     * elvis covers a null manufacturer.
     */
    private val isHuawei = Build.MANUFACTURER?.equals("HUAWEI", ignoreCase = true) ?: false
    /**
     * Called on attach, on every slide, when the sheet hides and when full screen ends, so the
     * tint always reflects the latest sheetOffset.
     */
    private fun applyStatusBarTint() {
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        val color = typedValue.data

        // Blend the primary colour towards black as the sheet slides up
        // Offset 0 gives the primary colour, 1 gives black; at 0.5 a red of 200 becomes 200*0.5 +
        // 0*0.5 = 100.
        val inv = (1f - sheetOffset)
        val red = (Color.red(color) * inv) + (Color.red(Color.BLACK) * sheetOffset)
        val green = (Color.green(color) * inv) + (Color.green(Color.BLACK) * sheetOffset)
        val blue = (Color.blue(color) * inv) + (Color.blue(Color.BLACK) * sheetOffset)
        // Color.BLACK's channels are 0, so each sum is the primary channel scaled by inv; toInt
        // truncates, e.g. 255 at offset 0.3 gives 178.5, then 178.
        val colorFromPrimary = Color.rgb(red.toInt(), green.toInt(), blue.toInt())
        rootLayout.setBackgroundColor(colorFromPrimary)

        // Below API 23 only the root background follows the sheet; status bar colour and icon flag
        // stay unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = colorFromPrimary

            if (!isHuawei) {
                var flags = window.decorView.systemUiVisibility
                // Below half-open the colour is nearer the primary, so dark icons are requested;
                // from 0.5 up the flag is cleared for light icons over the darker blend.
                if (sheetOffset < 0.5) {
                    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    // Masking with the inverse clears only that bit and keeps every other
                    // visibility flag.
                    flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                window.decorView.systemUiVisibility = flags
            }
        }
    }

    /**
     * Created with the activity, so the same instance serves each bind and unbind pair.
     */
    private val scannerConnection = EmptyServiceConnection()

    // Sheet

    override fun onSheetHidden(presenter: BottomSheetPresenter) {
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("sheet did hide").setCategory("app").build())
        sheet = null
        sheetOffset = 0f
        applyStatusBarTint()
        fragmentView.userInteractionEnabled = true
        sheetView.visibility = View.GONE
    }

    /**
     * Called repeatedly as the sheet moves; each call recomputes the whole tint.
     */
    override fun onSheetSlide(presenter: BottomSheetPresenter, offset: Float) {
        sheetOffset = offset
        applyStatusBarTint()
    }

    /**
     * Retinting from sheetOffset restores the status bar colour and light-icon flag that
     * onFragmentChanged cleared.
     */
    override fun onCancelled() {
        if (!fullScreen) {
            return
        }
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("full screen end").setCategory("app").build())
        fullScreen = false
        applyStatusBarTint()
        fullScreenView.visibility = View.GONE
    }

    // Switch fragment
    override fun onFragmentChanged(fragment: Fragment) {
        // While already full screen the passed fragment is ignored and never shown.
        if (fullScreen) {
            return
        }
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("full screen start").setCategory("app").build())
        fullScreen = true
        window.statusBarColor = Color.TRANSPARENT
        var flags = window.decorView.systemUiVisibility
        // Light icons are forced over the transparent bar, matching the sheet-open branch of
        // applyStatusBarTint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isHuawei) {
            flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            window.decorView.systemUiVisibility = flags
        }
        fullScreenView.visibility = View.VISIBLE

        // On the back stack under "fullscreen", so Back pops this fragment off the layer.
        supportFragmentManager.beginTransaction().add(fullScreenView.id, fragment).addToBackStack("fullscreen").commit()
    }

    // Alert dialogs

    fun showDisclaimer() {
        // Returns when already accepted or when the configuration has no disclaimer text.
        if (AppConfiguration.getPreferences(this).getBoolean(disclaimerKey, false)) {
            return
        }
        if (AppConfiguration.instance.disclaimerText.isEmpty()) {
            return
        }
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("show disclaimer").setCategory("app").build())

        val alert = AlertDialog.Builder(this)
            .setMessage(Translation.translate(AppConfiguration.instance.disclaimerText))
            .setCancelable(false)
        // The action button appears only when both URL and title are non-empty.
        if (AppConfiguration.instance.disclaimerActionUrl.isNotEmpty() && AppConfiguration.instance.disclaimerActionTitle.isNotEmpty()) {
            alert.setPositiveButton(Translation.translate(AppConfiguration.instance.disclaimerActionTitle), null)
        }
        alert.setNeutralButton(Translation.translate("General_Agree"), null)
        val dialog = alert.create()
        // Buttons are given null listeners, which dismiss by default; DialogShowListener receives
        // the dialog once it is shown.
        dialog.setOnShowListener(DialogShowListener(this, dialog))
        dialog.show()
    }

    companion object {
        @JvmStatic
        fun showSheet(activity: MainActivity, projectId: String) {
            if (activity.sheet != null) return
            val presenter = Ref.ObjectRef<BottomSheetPresenter?>()

            val scanFragment = ScanFragment()
            scanFragment.matchFilter = MatchAcceptor(projectId, presenter)
            val impressionFragment = FanDeckFragment()
            // Both tabs feed one MatchAcceptor, so a scan match and a fan-deck pick go through the
            // same project and presenter.
            impressionFragment.onItemSelected = scanFragment.matchFilter

            val scanTab = TabBarFragment.Tab(NavigationFragment.newInstance(scanFragment, 10).apply {
                navigationIconRes = R.drawable.ic_cross
                // Each tab shows a cross icon whose back action goes to NavigationBackListener for
                // this activity.
                backListener = NavigationBackListener(activity)
            }, R.drawable.tab_scan_neutral, R.drawable.tab_scan_highlighted)
            val fanDeckTab = TabBarFragment.Tab(NavigationFragment.newInstance(impressionFragment, 10).apply {
                navigationIconRes = R.drawable.ic_cross
                backListener = NavigationBackListener(activity)
            }, R.drawable.tab_fandeck_neutral, R.drawable.tab_fandeck_highlighted)
            val tabBar = TabBarFragment()
            tabBar.tabs = listOf(scanTab, fanDeckTab)

            // The container becomes visible before show; onSheetHidden sets it back to GONE.
            activity.sheetView.visibility = View.VISIBLE
            presenter.element = BottomSheetPresenter.show(activity, activity.sheetView, activity.fragmentView, tabBar)
            // Routes this sheet's slide and hide callbacks to onSheetSlide and onSheetHidden.
            presenter.element?.listener = activity
            // Later showSheet calls now return early until onSheetHidden clears this.
            activity.sheet = presenter.element
        }
    }

}
