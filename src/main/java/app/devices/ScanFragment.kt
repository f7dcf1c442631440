/*
 * Runs the scan screen: it binds to the DeviceScanner service while started, reacts to its device
 * events, starts measurements on the current device, and shows the color matches for the scanned
 * observation in a horizontal, paged card list. onCreate prepares the tone players, the location
 * client and the active collections. onCreateView builds the views, and onStart binds the service,
 * whose connection callback registers this fragment as listener and refreshes every status view. A
 * scan waits for both the measurement and the last known location, then feeds the observation
 * through setScannedColor, which repaints the color, rematches and toggles the accept button. The
 * shared state is scanner, scannedColor and matchAdapter.matches, and the update methods derive
 * the visibility of the empty-match and no-device views from these three.
 */
package app.devices

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.location.Location
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import base.util.ScanUtils

import app.impression.Prefs
import app.impression.CollectionsFragment
import app.impression.MatchDetailFragment
import app.color.query.Collection
import app.color.query.Card
import app.color.contrast.ColorMatch
import app.auth.AssetLoader
import app.auth.TaskScope
import app.auth.Translation
import app.auth.FirebaseSync
import app.color.Observation
import app.color.ObservationSource
import app.scan.device.DeviceState
import app.scan.device.Device
import app.scan.device.DeviceError
import device.connection.DemoDevice
import app.navigation.UIConfiguration
import app.navigation.NavigationFragment
import app.navigation.PermissionActivity
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringSystem
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.view.BatteryView
import com.bratavan.scan.view.DeviceLabel
import com.bratavan.scan.view.DeviceStatusView
import com.bratavan.scan.view.ScanButton
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredManager
import org.jdeferred2.android.AndroidDeferredObject

import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

import app.util.asV2

/**
 * Device callbacks arrive only between onServiceConnected, which adds this fragment as listener,
 * and onStop, which removes it.
 */
class ScanFragment : Fragment(), DeviceScanner.DeviceListener {

    /**
     * Null before the service connects and after onStop or a disconnect; every update method
     * treats a null scanner as having no current device.
     */
    var scanner: DeviceScanner? = null

    private val serviceConnection = object : ServiceConnection {
        // Binding starts in onStart, after onCreateView, so the lateinit views used by the refresh
        // calls are already set. The empty view is refreshed without animation because this is
        // only a state sync.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val connected = (service as DeviceScanner.LocalBinder).scanner
            scanner = connected
            connected.addListener(this@ScanFragment)
            deviceStatusView.setDeviceScanner(connected)
            updateNoDeviceView()
            updateScanButton()
            updateDeviceInfo()
            updateEmptyView(false)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only drops the reference; no view is refreshed here.
            scanner = null
        }
    }

    lateinit var scanButton: ScanButton
    lateinit var acceptButton: Button
    private lateinit var scannedColorView: View
    lateinit var matchesView: RecyclerView
    private lateinit var deviceIcon: ImageView
    private lateinit var buttonsBackground: View
    private lateinit var noDeviceView: View
    private lateinit var findDeviceButton: Button
    lateinit var deviceStatusView: DeviceStatusView
    private lateinit var emptyMatchLabel: TextView
    private lateinit var emptyMatchView: View
    private lateinit var nixHandView: View
    private lateinit var batteryView: BatteryView
    private lateinit var deviceLabel: DeviceLabel
    private lateinit var deviceBar: View
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Keeps startScan from starting a second measurement while one is pending; only onScanAlways
     * clears it.
     */
    var scanInProgress = false
    var firstTonePlayer: MediaPlayer? = null
    var secondTonePlayer: MediaPlayer? = null

    private val springSystem = SpringSystem.create()
    /**
     * Its value is copied to the accept button's X and Y scale by the listener added in
     * onCreateView.
     */
    private val acceptButtonSpring = springSystem.createSpring()
    val matchAdapter = MatchAdapter()
    /**
     * Used by updateButtonsBackground when there is no first match to take a color from.
     */
    private var fallbackColor = Color.WHITE
    /**
     * Loaded in onCreate and replaced when the collections screen saves; it limits both the
     * matching and the illuminants requested from the device.
     */
    var activeCollections = ArrayList<Collection>()
    /**
     * setAcceptShown returns early when the value is unchanged, so this must reflect the button's
     * real state; onCreateView resets it to true for each new view.
     */
    private var acceptShown = true
    var scannedColor: Observation? = null
    var scanError: DeviceError? = null
    /**
     * Parent of every scan's delayed token, so calling cancelScans reaches all scans started under
     * it.
     */
    private var cancellation: TaskScope
    private var cancelScans: () -> Unit
    var matchFilter: ((ColorMatch) -> Boolean)? = null

    init {
        // A child of a fresh root scope, giving both the cancel function and the token that scans
        // derive from.
        val (cancel, token) = TaskScope.child(TaskScope.create())
        cancellation = token
        cancelScans = cancel
    }

    override fun onResume() {
        super.onResume()
        updateNoDeviceView()
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE creates the service if needed; the scanner arrives later through
        // serviceConnection.
        activity!!.bindService(Intent(activity, DeviceScanner::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // Detaches in the reverse order of onServiceConnected so no callback reaches the views
        // after the scanner is gone.
        activity!!.unbindService(serviceConnection)
        deviceStatusView.setDeviceScanner(null)
        scanner?.removeListener(this)
        scanner = null
        super.onStop()
        // Cancels pending scans, then installs a new scope; without the new scope every scan after
        // the next onStart would start from an already cancelled token.
        cancelScans()
        val (cancel, token) = TaskScope.child(TaskScope.create())
        cancellation = token
        cancelScans = cancel
    }

    override fun onDestroy() {
        super.onDestroy()
        // The players are created once in onCreate, so they are released only here, with the
        // fragment.
        firstTonePlayer?.release()
        secondTonePlayer?.release()
        firstTonePlayer = null
        secondTonePlayer = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both tone players share one audio session and notification sonification attributes;
        // without an audio manager they stay null.
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audioManager != null) {
            val usage = AudioAttributes.USAGE_NOTIFICATION_EVENT
            val content = AudioAttributes.CONTENT_TYPE_SONIFICATION
            val attrs = AudioAttributes.Builder().setUsage(usage).setContentType(content).build()
            val session = audioManager.generateAudioSessionId()
            firstTonePlayer = MediaPlayer.create(context, R.raw.tink, attrs, session)
            secondTonePlayer = MediaPlayer.create(context, R.raw.tink2, attrs, session)
        }

        // With NoLocation set no location client is made, and scans then record a null
        // location.
        if (!ScanConfiguration.instance.noLocation) {
            locationClient = LocationServices.getFusedLocationProviderClient(context!!)
        }

        // Copied into a mutable list so the collections screen's save can replace its content.
        activeCollections = ArrayList(loadActiveCollections())

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_scan, container, false)
        deviceIcon = view.findViewById(R.id.fragment_scan_device_icon)
        findDeviceButton = view.findViewById(R.id.fragment_scan_nodevice_find_device)
        noDeviceView = view.findViewById(R.id.fragment_scan_nodevice)
        deviceStatusView = view.findViewById(R.id.fragment_scan_device_status)
        emptyMatchLabel = view.findViewById(R.id.fragment_scan_empty_match_label)
        emptyMatchView = view.findViewById(R.id.fragment_scan_empty_match)
        nixHandView = view.findViewById(R.id.fragment_scan_nix_hand)
        batteryView = view.findViewById(R.id.fragment_scan_battery_view)
        deviceLabel = view.findViewById(R.id.fragment_scan_device_label)
        deviceBar = view.findViewById(R.id.fragment_scan_device_bar)
        buttonsBackground = view.findViewById(R.id.fragment_scan_buttons_background)

        matchesView = view.findViewById(R.id.fragment_scan_matches)
        matchesView.adapter = matchAdapter
        matchesView.setNestedScrollingEnabled(false)
        // Horizontal list with a PagerSnapHelper below, so each fling settles on one centered
        // card; centeredMatch relies on this.
        matchesView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // No item animator, so the full refresh in updateMatches swaps cards without change
        // animations.
        matchesView.itemAnimator = null

        val snapHelper: SnapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(matchesView)

        val divider = DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
        // Transparent spacer between the match cards
        divider.setDrawable(object : ColorDrawable(Color.TRANSPARENT) {
            // 8dp converted to pixels for the current screen, e.g. 24px at density 3.0, used as
            // the gap width.
            override fun getIntrinsicWidth(): Int =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        })
        matchesView.addItemDecoration(divider)

        scanButton = view.findViewById(R.id.fragment_scan_button_scan)
        scanButton.setOnClickListener { onScanClicked() }

        findDeviceButton.setOnClickListener { onFindDeviceClicked() }

        acceptButton = view.findViewById(R.id.fragment_scan_button_accept)
        scannedColorView = view.findViewById(R.id.fragment_scan_scanned_color)
        acceptButton.setOnClickListener(ActionClickListener(2, this))
        // The spring only holds a number; this listener turns each update into the accept button's
        // scale.
        acceptButtonSpring.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring) {
                val scale = spring.currentValue.toFloat()
                acceptButton.scaleX = scale
                acceptButton.scaleY = scale
            }
        })

        // Both start hidden; updateEmptyView decides which of the two to show.
        nixHandView.visibility = View.GONE
        deviceStatusView.visibility = View.GONE

        matchesView.setBackgroundColor(surfaceColor())
        deviceStatusView.setBackgroundColor(surfaceColor())
        // the status of the current device opens its details
        deviceStatusView.setOnClickListener(ActionClickListener(3, this))

        // With a fresh view the button state is unknown, so acceptShown is set to true to make the
        // setAcceptShown(false, false) reached through setScannedColor below really hide it.
        acceptShown = true

        deviceBar.setOnClickListener { showDeviceList() }

        // scannedColor and the adapter's matches outlive the view, so a recreated view repaints
        // the kept color without matching again.
        val color = scannedColor
        if (color == null) {
            setScannedColor(null, animated = false)
        } else {
            applyScannedColor(color)
            updateButtonsBackground()
        }

        val imageView = view.findViewById<ImageView>(R.id.no_device_impression)
        val drawable = AssetLoader.loadDrawable(resources, "DeviceImpression_Nix@3x.png") as BitmapDrawable
        // Marks the @3x bitmap as xxhdpi so it is scaled from that density instead of the default
        // one.
        drawable.setTargetDensity(DisplayMetrics.DENSITY_XXHIGH)
        imageView.setImageDrawable(drawable)

        return view
    }

    override fun onDeviceConnecting(device: Device) {
        // Only the no-device view is refreshed while a device is still connecting.
        updateNoDeviceView()
    }

    override fun onDeviceConnected(device: Device) {
        // updateScanButton runs first, so the Ready check in updateDeviceInfo decides the final
        // enabled state.
        updateScanButton()
        updateDeviceInfo()
    }

    override fun onDeviceDisconnected(device: Device) {
        updateScanButton()
        updateDeviceInfo()
    }

    override fun onDeviceChanged(device: Device) {
        // Animated, since a device change is a visible transition of the status message.
        updateEmptyView(true)
        updateDeviceInfo()
    }

    override fun onScanStateChanged() {
        updateNoDeviceView()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.fragment_scan_actions, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val itemId = item?.itemId
        // The device list item consumes the event; the collections item pushes its screen but
        // still returns false.
        if (itemId == R.id.fragment_scan_action_devices) {
            showDeviceList()
            return true
        }

        if (itemId == R.id.fragment_scan_action_active_collections) {
            // The screen edits a copy of the active set, and SaveActiveCollectionsTask receives
            // both this fragment and the collections screen for the save.
            val fragment = CollectionsFragment()
            fragment.selected = HashSet(activeCollections)
            fragment.title = Translation.translate("Scan_ActiveCollections_Title")
            fragment.onChanged = SaveActiveCollectionsTask(this, fragment)

            NavigationFragment.findParent(this)?.pushFragment(fragment, true)
        }

        return false
    }

    override fun onDeviceAdded(device: Device, index: Int) {
    }

    override fun onDevicesRemoved(indexes: List<Int>) { }

    // Private

    fun setScannedColor(observation: Observation?, animated: Boolean): Promise<List<ColorMatch>, Unit, Unit> {
        applyScannedColor(observation)

        scannedColor = observation
        if (observation == null) {
            matchAdapter.updateMatches(emptyList())
            updateButtonsBackground()
            updateEmptyView(animated)
            setAcceptShown(false, animated)

            if (animated) {
                animateEmptyLabelView()
            }
            return AndroidDeferredObject<List<ColorMatch>, Unit, Unit>().resolve(emptyList())
        }

        return Card.matchObservation(observation, 10, 10.0, activeCollections).asV2().done { matches ->
            matchAdapter.updateMatches(matches)
            matchesView.scrollToPosition(0)
            updateButtonsBackground()
            updateEmptyView(animated)
            setAcceptShown(true, animated)
        }
    }

    fun setAcceptShown(shown: Boolean, animated: Boolean) {
        // Repeated calls with the same value do nothing, which also keeps a running hide animation
        // from restarting.
        if (shown == acceptShown) return
        acceptShown = shown

        if (animated) {
            // Showing grows the button from 0.6 to 1.0; hiding shrinks it from its current scale
            // to 0.6.
            acceptButtonSpring.setCurrentValue(if (shown) 0.6 else acceptButton.scaleX.toDouble())
            acceptButtonSpring.setEndValue(if (shown) 1.0 else 0.6)

            if (shown) {
                // Made visible before the fade in so the alpha change can be seen.
                acceptButton.visibility = View.VISIBLE
            }
            val anim = ObjectAnimator.ofFloat(acceptButton, View.ALPHA, if (shown) 1.0f else 0.0f)
            anim.duration = 200
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Hidden only when the 200ms fade out ends, so it does not vanish before
                    // fading.
                    if (!shown) {
                        acceptButton.visibility = View.GONE
                    }
                }
            })
            anim.start()
        } else {
            // Stops the spring so a later update does not overwrite the scale that is set here.
            acceptButtonSpring.setAtRest()
            acceptButton.visibility = if (shown) View.VISIBLE else View.GONE
            acceptButton.alpha = if (shown) 1.0f else 0.0f
            acceptButton.scaleX = 1.0f
            acceptButton.scaleY = 1.0f
        }
    }

    fun updateButtonsBackground() {
        // Takes the first match's color, or the fallback when the list is empty, and uses its RGB
        // inverse at alpha 13 of 255. E.g. a red first match ff0000 gives argb(13, 0, 255, 255);
        // the white fallback gives a faint black, argb(13, 0, 0, 0).
        val argb = matchAdapter.matches.firstOrNull()?.lab?.toColor()?.toArgb() ?: fallbackColor

        val r = Color.red(argb)
        val g = Color.green(argb)
        val b = Color.blue(argb)
        buttonsBackground.setBackgroundColor(Color.argb(13, 0xff - r, 0xff - g, 0xff - b))
    }

    /**
     * Keeps the tint color's hue but forces saturation 0.02 and value 0.91. E.g. a pure blue tint
     * gives about rgb(227, 227, 232), a near-white with a hint of the hue.
     */
    private fun surfaceColor(): Int {
        val hsv = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(UIConfiguration.instance.tintColor, hsv)
        hsv[1] = 0.02f
        hsv[2] = 0.91f
        return Color.HSVToColor(hsv)
    }

    /**
     * Refreshes icon, battery and label from the current device. Icon and battery are cleared or
     * hidden when there is no device or no level.
     */
    fun updateDeviceInfo() {
        val device = scanner?.currentDevice

        val iconRes = device?.type?.iconRes
        if (iconRes != null) {
            deviceIcon.setImageResource(iconRes)
        } else {
            deviceIcon.setImageDrawable(null)
        }

        val batteryLevel = scanner?.currentDevice?.batteryLevel
        if (batteryLevel != null) {
            batteryView.visibility = View.VISIBLE
            batteryView.charged = batteryLevel
        } else {
            batteryView.visibility = View.GONE
        }

        // The label shows only for a Demo type device that is not simulated.
        val isDemoDevice = device?.type == ObservationSource.Demo
        val showDeviceLabel = isDemoDevice && !DemoDevice.isSimulated()
        deviceLabel.visibility = if (showDeviceLabel) View.VISIBLE else View.GONE

        if (showDeviceLabel) {
            val name = device?.type?.localizedName ?: ""
            deviceLabel.text = name.lowercase()
        }
        // Enabled only when the device is Ready, stricter than updateScanButton, which enables for
        // any current device.
        scanButton.setEnabled(device?.state == DeviceState.Ready)
    }

    private fun applyScannedColor(color: Observation?) {
        if (color != null) {
            // Icons on the scanned color turn white below lightness 70 and black otherwise, e.g.
            // lightness 45 gives white.
            val tintColor = if (color.lab.lightness < 70) Color.WHITE else Color.BLACK
            deviceIcon.setColorFilter(tintColor)
            scannedColorView.setBackgroundColor(color.lab.toColor().toArgb())
            batteryView.color = tintColor
            deviceLabel.color = tintColor
        } else {
            // With no color everything is black on the surface color.
            deviceIcon.setColorFilter(Color.BLACK)
            batteryView.color = Color.BLACK
            scannedColorView.setBackgroundColor(surfaceColor())
            deviceLabel.color = Color.BLACK
        }
    }

    fun updateNoDeviceView() {
        val scanner = scanner
        // Shown only when the scanner is bound, knows no devices and nothing has been scanned;
        // before binding it stays hidden.
        val showNoDeviceView = (scanner != null) && !scanner.hasKnownDevices && (scannedColor == null)
        noDeviceView.visibility = if (showNoDeviceView) View.VISIBLE else View.GONE
        findDeviceButton.setEnabled(showNoDeviceView)
    }

    fun updateScanButton() {
        val enabled = scanner?.currentDevice != null
        scanButton.setEnabled(enabled)
    }

    /**
     * When there are no matches, picks one message in priority order: a scan without matches, then
     * missing location permission, then Bluetooth off, then the device state, then the discover
     * prompt. Each branch also decides whether the hand view or the device status view is shown.
     */
    fun updateEmptyView(animated: Boolean) {
        val shown = matchAdapter.matches.size > 0
        emptyMatchView.visibility = if (shown) View.GONE else View.VISIBLE

        if (shown) return

        val device = scanner?.currentDevice

        nixHandView.visibility = View.GONE
        deviceStatusView.visibility = View.VISIBLE

        // A scanned color with no match shows the hand instead of the device status.
        emptyMatchLabel.text = if (scannedColor != null) {
            nixHandView.visibility = View.VISIBLE
            deviceStatusView.visibility = View.GONE
            Translation.translate("Scan_Scan_NoMatchingColor")
        } else if ((device?.type?.requiresBluetooth() != false) && scanner?.hasLocationPermission() == false) {
            Translation.translate("Scan_Scan_NoBluetoothPermission")
        } else if ((device?.type?.requiresBluetooth() != false) && scanner?.isBluetoothEnabled == false) {
            Translation.translate("Scan_Scan_NoBluetooth")
        } else if (device != null) {
            when (device.state) {
                DeviceState.Locked -> Translation.translate("Scan_Scan_Locked")
                // A Ready device blinks the scan button and, after an ambient light error,
                // explains that instead of the ready prompt.
                DeviceState.Ready -> {
                    nixHandView.visibility = View.VISIBLE
                    deviceStatusView.visibility = View.GONE
                    scanButton.setBlinking(true)
                    if (scanError == DeviceError.AmbientLight) {
                        Translation.translate("Scan_Scan_AmbientLight")
                    } else {
                        Translation.translate("Scan_Scan_Ready")
                    }
                }
                // Connecting shows the state's own label instead of a translated key.
                DeviceState.Connecting -> device.state.label
                else -> Translation.translate("Scan_Scan_DeviceDiscover")
            }
        } else {
            Translation.translate("Scan_Scan_DeviceDiscover")
        }
    }

    fun animateEmptyLabelView() {
        // Does nothing once detached. Otherwise the label starts 5dp lower and transparent, and
        // both properties return to rest together over 400ms.
        val context = context ?: return
        val density = context.resources.displayMetrics
        emptyMatchLabel.alpha = 0f
        emptyMatchLabel.translationY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, density)

        val y = ObjectAnimator.ofFloat(emptyMatchLabel, View.TRANSLATION_Y, 0f)
        y.duration = 400

        val alpha = ObjectAnimator.ofFloat(emptyMatchLabel, View.ALPHA, 1f)
        alpha.duration = 400

        y.start()
        alpha.start()
    }

    fun showDeviceList() {
        // Does nothing without a NavigationFragment parent.
        val nav = NavigationFragment.findParent(this) ?: return
        nav.pushFragment(DevicesFragment(), true)
    }

    fun showMatchDetails(match: ColorMatch) {
        val f = MatchDetailFragment.newInstance(match)
        NavigationFragment.findParent(this)?.pushFragment(f, true)
    }

    fun requestLocationPermission() {
        (activity as? PermissionActivity)?.requestPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            "Android_Scan_Scan_Permission_Bluetooth"
        )
    }

    fun startScan() {
        // Returns without effect when there is no current device or a scan is already running.
        val device = scanner?.currentDevice ?: return
        if (scanInProgress) return
        scanInProgress = true
        scanButton.setInProgress(true)

        // The scan token comes from the current scope with a 7000ms delay, and cancelScan is
        // called when the scan settles.
        val (cancelScan, scanToken) = TaskScope.delayed(cancellation, 7000L)
        val supported = HashSet(device.type.supportedIlluminants)
        // Requests only illuminants the device supports and the active collections' variants use.
        // E.g. supported {D50, D65} and used {D65, F2} give {D65}; an empty result is passed on as
        // is.
        val used = HashSet(activeCollections.map { collection -> collection.variants.map { it.getIlluminant() } }.flatten())
        val illuminants = supported.intersect(used)

        // Last known location, or null when no client or no permission
        val deferredLocation = AndroidDeferredObject<Location?, Throwable, Unit>()
        val client = locationClient
        val locationPromise: Promise<Location?, Throwable, Unit> = if (client != null) {
            // Without permission the location resolves at once to null, so the combined wait never
            // stalls on it.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                deferredLocation.resolve(null).promise()
            } else {
                // LastLocationListener resolves deferredLocation once the fused client's last
                // location task completes.
                client.lastLocation.addOnCompleteListener(LastLocationListener(deferredLocation))
                deferredLocation.promise()
            }
        } else {
            deferredLocation.resolve(null).promise()
        }

        val measurement = device.connectWithTypes(scanToken, illuminants)
        // Waits for both the measurement and the location. done runs only when both resolve, and
        // the location is attached to the measurement. always clears the in-progress state and
        // releases the timeout token whether the scan succeeded or not.
        AndroidDeferredManager().`when`<Any, Observation, Location?>(measurement, locationPromise)
            .done(LocationDoneCallback(this))
            .fail(ScanFailCallback(this))
            .always { _, _, _ ->
                onScanAlways()
                cancelScan()
            }
    }

    fun centeredMatch(): ColorMatch? {
        // The child under the list's center point, which after pager snapping is the settled card.
        // Null when no child is there, the holder is not a MatchHolder, or it holds no match.
        val child = matchesView.findChildViewUnder(matchesView.width / 2.0f, matchesView.height / 2.0f) ?: return null
        val holder = matchesView.findContainingViewHolder(child) as? MatchHolder
        return holder?.match
    }

    /**
     * Scrolls the match list to the given match.
     */
    fun selectMatch(match: ColorMatch, animated: Boolean) {
        // Looked up with equals; an unknown match leaves the list where it is.
        val position = matchAdapter.matches.indexOf(match)
        if (position == -1) return
        if (animated) matchesView.smoothScrollToPosition(position) else matchesView.scrollToPosition(position)
    }

    fun recordMatch(match: ColorMatch, accepted: Boolean) {
        // Nothing is recorded for a match without an observation or for demo scans; otherwise the
        // stats request waits for sign-in to resolve.
        val observation = match.observation ?: return
        if (observation.source == ObservationSource.Demo) return

        FirebaseSync.instance.authPromise.done(ScanStatRequester(match, accepted))
    }

    private fun onScanClicked() {
        startScan()
    }

    private fun onFindDeviceClicked() {
        requestLocationPermission()
    }

    private fun onScanAlways() {
        // Run after both success and failure, so the scan button always leaves its in-progress
        // state.
        scanInProgress = false
        scanButton.setInProgress(false)
    }

    // MatchAdapter
    inner class MatchHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val matchLabel: TextView
        val matchBackground: ShapeDrawable
        val eyeButton: AppCompatImageButton
        var match: ColorMatch? = null
        val fragment: ScanFragment
            get() = this@ScanFragment

        init {
            this.matchLabel = itemView.findViewById(R.id.fragment_scan_match_label)
            this.eyeButton = itemView.findViewById(R.id.fragment_scan_match_eye)
            val context = itemView.context
            val density = context.resources.displayMetrics

            val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, density)
            // The eight radii are x/y pairs for top-left, top-right, bottom-right, bottom-left, so
            // only the top corners are rounded by 6dp.
            this.matchBackground = ShapeDrawable(RoundRectShape(floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f), null, null))

            itemView.background = this.matchBackground
            this.matchLabel.typeface = UIConfiguration.instance.boldTypeface

            itemView.setOnClickListener { match?.let { showMatchDetails(it) } }
            eyeButton.setOnClickListener { match?.let { showMatchDetails(it) } }
        }
    }

    /**
     * Holds its own copy of the match list, which the fragment reads for emptiness, the first
     * color and selection.
     */
    inner class MatchAdapter : RecyclerView.Adapter<MatchHolder>() {
        var matches: List<ColorMatch> = Collections.emptyList()

        fun updateMatches(items: List<ColorMatch>) {
            // Copies the list so later changes to the caller's list do not reach the adapter, then
            // redraws every card.
            this.matches = ArrayList(items)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = matches.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchHolder {
            val view = activity!!.layoutInflater.inflate(R.layout.fragment_scan_match, parent, false)
            return MatchHolder(view)
        }

        override fun onBindViewHolder(holder: MatchHolder, position: Int) {
            val match = matches[position]
            // Only the first card passes the whole list to buildLabel; the others pass an empty
            // one.
            val otherMatches = if (position == 0) this.matches else emptyList()
            holder.match = match

            holder.matchLabel.text = match.buildLabel(holder.itemView.context, match.lab, ScanConfiguration.instance.displayConfig, otherMatches)

            // Black when the match has no lab color; the eye tint is white below lightness 70,
            // black otherwise, and left unchanged without a lab color.
            holder.matchBackground.paint.color = match.lab?.toColor()?.toArgb() ?: Color.BLACK
            val matchable = match.lab
            if (matchable != null) {
                val color = if (matchable.lightness < 70) Color.WHITE else Color.BLACK
                holder.eyeButton.imageTintList = ColorStateList.valueOf(color)
            }
        }
    }

    companion object {
        const val ACTIVE_COLLECTIONS_KEY = "ScanActiveCollections"

        @JvmStatic
        fun loadActiveCollections(): List<Collection> {
            val prefs = ScanUtils.getPreferences()
            val selectedCodes = prefs.getStringSet(ACTIVE_COLLECTIONS_KEY, HashSet(Prefs.instance.defaultCollections))
            val collections = Collection.all
            var selected = collections.filter { collection -> selectedCodes.contains(collection.code) }

            if (selected.isEmpty()) {
                val defaultCodes = HashSet(Prefs.instance.defaultCollections)
                selected = collections.filter { collection -> defaultCodes.contains(collection.code) }
            }

            return if (selected.isNotEmpty()) selected else collections
        }
    }
}
