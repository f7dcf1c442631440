/*
 * Drives the scan tab end to end through AppStart: the sheet opened from the project page, the
 * device list and its simulator, the location permission flow, scanning and accepting a match,
 * active collections that survive a relaunch, device details, and the scan statistic request.
 * setUp grants coarse location and launches before each test, and tearDown ends the launch.
 * openScan, openDevices and connected chain the navigation, each returning the fragment
 * start.shown reports in front. The shared until and idle wait for asynchronous work to finish.
 */
package app.devices

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.auth.HeldRequests
import app.color.Illuminant
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.color.contrast.ColorMatch
import app.color.query.Card
import app.impression.CollectionsFragment
import app.navigation.NavigationFragment
import com.bratavan.scan.view.BatteryView
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import com.bratavan.prisma.AppStart
import com.bratavan.prisma.idle
import com.bratavan.prisma.row
import com.bratavan.prisma.text
import com.bratavan.prisma.until
import com.google.firebase.auth.FirebaseUser
import com.google.gson.JsonParser
import org.jdeferred2.impl.DeferredObject
import org.jdeferred2.multiple.OneReject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The scan tab as the program runs it from the start: MainActivity, its scanner service and the
 * simulator that config.json's DemoDeviceEnabled offers. Bluetooth is off here.
 */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * The rule keeps outgoing HTTP requests in its queued list so a test can read them.
     * aSensorMatchSendsTheScanStatistic reads the scan statistic this way.
     */
    @get:Rule
    val requests = HeldRequests()
    private val start = AppStart()
    /**
     * This is a getter rather than a stored value, because start.launch creates a new activity, as
     * the relaunch in theChosenActiveCollectionsAreKeptAfterARestart does.
     */
    private val activity get() = start.activity

    @Before
    fun setUp() {
        // Coarse location is granted before launch, so the device list can scan without prompting.
        // aRefusedLocationSaysSoAtOnceAndAGrantOnALaterVisitScans takes the grant back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        start.launch()
    }

    @After
    fun tearDown() = start.end()

    /**
     * This reads the message view of the most recent dialog and fails if no dialog has been shown.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** Add a colour on the project page: the sheet opens on its scan tab. */
    private fun openScan(): ScanFragment {
        start.page.projectsView.addButton.performClick()
        // shown() returns the fragment now in front, with its type inferred from the return type
        // of the caller.
        return start.shown()
    }

    private fun ScanFragment.openDevices(): DevicesFragment {
        view!!.findViewById<View>(R.id.fragment_scan_device_bar).performClick()
        return start.shown()
    }

    private val DevicesFragment.list get() = view!!.findViewById<RecyclerView>(R.id.fragment_devices_list)

    /** The simulator connected from the device list, back on the scan tab. */
    private fun connected(): ScanFragment {
        val devices = openScan().openDevices()
        // Opening the list shows the Bluetooth-off dialog, as
        // theDeviceListFindsTheSimulatorAndSaysThatBluetoothIsOff checks. It is dismissed before
        // row 0, the simulator, is tapped.
        ShadowDialog.getLatestDialog().dismiss()
        devices.list.row(0).performClick()
        // The connection completes asynchronously. Going back only after the device is Ready means
        // the scan tab shows a connected device.
        until { start.scanner.currentDevice?.state == DeviceState.Ready }
        activity.onBackPressed()
        return start.shown()
    }

    @Test
    fun theDeviceListFindsTheSimulatorAndSaysThatBluetoothIsOff() {
        val scan = openScan()
        // Before any connection the scan tab shows its no-device view.
        assertEquals(View.VISIBLE, scan.view!!.findViewById<View>(R.id.fragment_scan_nodevice).visibility)
        val devices = scan.openDevices()
        assertEquals("Bluetooth is off. Turn it on to find your colour sensor.", dialogMessage())
        val simulator = devices.list.row(0)
        assertEquals("Simulator", simulator.text(R.id.fragment_devices_device_label))
        assertEquals("Not connected", simulator.text(R.id.fragment_devices_device_status))
        // With Bluetooth off, only the simulator is listed.
        assertEquals(1, devices.list.childCount)
    }

    @Test
    fun withBluetoothOnAndNoDeviceTheStatusShowsItsRingAlone() {
        // With the default adapter enabled, the status view shows the Bluetooth-on, no-device
        // state instead of the Bluetooth-off one.
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable()
        // Only the first child, the ring, is fully opaque. The other four parts of the status view
        // stay hidden until a device is found or connected.
        val status = openScan().deviceStatusView
        // ring, scan radius, icon, sensor, scan line
        assertEquals(listOf(1f, 0f, 0f, 0f, 0f), (0 until status.childCount).map { status.getChildAt(it).alpha })
    }

    @Test
    fun aRefusedLocationSaysSoAtOnceAndAGrantOnALaterVisitScans() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // the system's answer to the list's request, as the activity receives it
        fun answer(result: Int) {
            // The answer mimics the system's reply. It reads the permissions the activity last
            // asked for, grants them in the shadow application only on a grant, and returns the
            // names and results to the pending permission activity. It then idles so the fragments
            // react.
            val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
            if (result == PackageManager.PERMISSION_GRANTED) app.grantPermissions(*permissions)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
            idle()
        }
        // With location denied, opening the list triggers a request, which answer then refuses.
        app.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val scan = openScan()
        var devices = scan.openDevices()
        answer(PackageManager.PERMISSION_DENIED)
        // The refusal is explained in the list's empty text at once.
        assertEquals("To find your colour sensor over Bluetooth, the app needs the location permission.",
            devices.view!!.text(R.id.fragment_devices_empty_text))
        // the simulator needs no location
        assertEquals("Simulator", devices.list.row(0).text(R.id.fragment_devices_device_label))

        // Leaving and reopening the list asks again. This time the grant starts a Bluetooth scan,
        // so getScanElapsedTime is no longer null.
        activity.onBackPressed()
        idle()
        devices = scan.openDevices()
        answer(PackageManager.PERMISSION_GRANTED)
        assertTrue(start.scanner.getScanElapsedTime() != null)
        assertEquals("Looking for your colour sensor", devices.view!!.text(R.id.fragment_devices_empty_text))
    }

    @Test
    fun aScanOfTheSimulatorMatchesTheActiveCollectionsAndAcceptAddsTheColourToTheProject() {
        val scan = connected()
        // Once connected, the no-device view is gone. The prompt and the battery level of 0.8 come
        // from the simulated device.
        assertEquals(View.GONE, scan.view!!.findViewById<View>(R.id.fragment_scan_nodevice).visibility)
        assertEquals("Place the sensor on a surface and press scan", scan.view!!.text(R.id.fragment_scan_empty_match_label))
        assertEquals(0.8f, scan.view!!.findViewById<BatteryView>(R.id.fragment_scan_battery_view).charged)

        scan.scanButton.performClick()
        // Matching runs asynchronously after the scan, so the test waits for the adapter to fill.
        until { scan.matchAdapter.matches.isNotEmpty() }
        // the simulator measured a card of the active collection (config.json's default, ESS)
        val top = scan.matchAdapter.matches.first()
        // The simulator read a card's own colour, so the best match is within 0.5 ΔE.
        assertEquals(0.0, top.deltaE!!, 0.5)
        // Only the active collection, ESS by default, is searched.
        assertTrue(scan.matchAdapter.matches.all { it.color!!.collection == "ESS" })
        // The observation is tagged with the simulator's source.
        assertEquals(ObservationSource.Demo, scan.scannedColor!!.source)
        // location allowed: Play services are missing here, so the client's answer is no location
        assertNull(scan.scannedColor!!.location)

        // Accepting closes the sheet, then the project's colours must become exactly the accepted
        // card's code. Both steps are asynchronous, hence the two waits.
        scan.acceptButton.performClick()
        until { activity.sheet == null }
        until { start.colours() == listOf(top.color!!.code) }
    }

    @Test
    fun aScanRefusedForWantOfInternetSaysSo() {
        val scan = connected()
        // The failure path is entered directly. The OneReject carries index 0, a fresh deferred
        // and the InternetRequired error, with no real scan behind it. The error is stored and
        // shown in a dialog.
        ScanFailCallback(scan).onFail(OneReject(0, DeferredObject<Observation, DeviceError, Unit>(), DeviceError.InternetRequired))
        assertEquals(DeviceError.InternetRequired, scan.scanError)
        assertEquals("This sensor needs an internet connection for its first scan.", dialogMessage())
    }

    @Test
    fun aScanStartedAgainWhileTheLastOnesProgressFadesSpinsOnce() {
        val button = openScan().scanButton
        // Turning progress off and on again at once must end the first spin animator rather than
        // leave it running beside the new one.
        button.setInProgress(true)
        val first = button.spinAnimator!!
        button.setInProgress(false)
        button.setInProgress(true)
        // the last turn is ended, not left running beside the new one
        assertFalse(first.isRunning)
        assertTrue(button.spinAnimator!!.isRunning)
    }

    @Test
    fun theChosenActiveCollectionsAreKeptAfterARestart() {
        val scan = openScan()
        // The active collections screen opens from the toolbar menu of the NavigationFragment that
        // holds the scan tab.
        NavigationFragment.findParent(scan)!!.view!!.findViewById<Toolbar>(com.bratavan.R.id.fragment_navigation_toolbar)
            .menu.performIdentifierAction(R.id.fragment_scan_action_active_collections, 0)
        val select = start.shown<CollectionsFragment>()
        val rows = select.view!!.findViewById<RecyclerView>(R.id.fragment_collections_list)
        // The rows arrive asynchronously, so the test waits for all four.
        until { rows.childCount == 4 }
        // Row 2 (URB) is ticked before row 0 (ESS) is unticked. The selector refuses to untick its
        // last checked row, so the reverse order would leave ESS checked.
        rows.row(2).performClick()
        rows.row(0).performClick()
        assertEquals(listOf("URB"), scan.activeCollections.map { it.code })

        // After a fresh launch the new scan tab reads back the saved choice.
        start.launch()
        assertEquals(listOf("URB"), openScan().activeCollections.map { it.code })
    }

    @Test
    fun theCurrentDeviceOpensItsDetails() {
        // from the current device's status on the scan tab, and from the device list
        val scan = connected()
        // The first way into the details is the device status on the scan tab.
        scan.view!!.findViewById<View>(R.id.fragment_scan_device_status).performClick()
        assertDetails(start.shown<DeviceFragment>().view!!)
        activity.onBackPressed()
        // The second way is the info button on the device's row in the list.
        start.shown<ScanFragment>().openDevices().list.row(0).findViewById<View>(R.id.fragment_devices_device_info).performClick()
        assertDetails(start.shown<DeviceFragment>().view!!)
    }

    private fun assertDetails(details: View) {
        // Idling lets the details fill in before the key and value rows are read.
        idle()
        val rows = details.findViewById<LinearLayout>(R.id.fragment_device_keyvalues)
        assertEquals(listOf("Type: Simulator", "State: Ready"), (0 until rows.childCount).map {
            rows.getChildAt(it).text(R.id.fragment_device_keyvalue_key) + ": " + rows.getChildAt(it).text(R.id.fragment_device_keyvalue_value)
        })
    }

    @Test
    fun aSensorMatchSendsTheScanStatistic() {
        // the dashboard is not reachable: the request is held and read here
        val lab = LabColor(50.0, 10.0, -20.0, Illuminant.D65_10)
        // The observation and the card share one Lab, so the statistic can be checked against a
        // known colour.
        val match = ColorMatch(Observation(ObservationSource.NixPro2, listOf(lab), null, "00412B17C05E"),
            Card(1, "ESS", "ESS 101", "Test", 1, lab))
        // onDone receives the signed-in user and sends the request. The true argument comes back
        // as the saved field of the body.
        ScanStatRequester(match, true).onDone(FirebaseUser("user"))
        // Exactly one held request may end in /scan.
        val request = requests.queued.single { it.url.endsWith("/scan") }
        assertEquals("https://dashboard.example/api/stat/scan", request.url)
        val body = JsonParser.parseString(String(request.body)).asJsonObject
        assertEquals("ESS 101", body["code"].asString)
        // The collection is sent by its display name, not its code.
        assertEquals("Essentials", body["collection"].asString)
        assertEquals("00412B17C05E", body["serialNumber"].asString)
        assertTrue(body["saved"].asBoolean)
        // The observation's l is the lightness of the colour adapted to D50_2, so the statistic
        // converts the D65_10 colour before sending.
        assertEquals(lab.withIlluminant(Illuminant.D50_2).lightness, body["observation"].asJsonObject["l"].asDouble, 1e-9)
    }
}
