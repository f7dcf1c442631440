/*
 * Drives BluetoothScanner and NixDevice against ColorSensorStandIn, with the SDK's
 * BluetoothLeService started by Robolectric and handed out by bindService. Some checks run on SDK
 * worker threads, so idleUntil combines real sleeps with looper idling. Connecting passes a serial
 * check once SensorSdkUtils holds an approved serial; measuring then passes the dashboard
 * authorisation, whose requests HeldRequests holds. The fields found, states, session and requests
 * are shared by the helpers, and JUnit creates them anew for each test.
 */
package app.bluetooth.scan

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.auth.HeldRequests
import app.auth.TaskScope
import app.color.Illuminant
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.devices.ScanConfiguration
import app.scan.device.Device
import app.scan.device.DeviceDriver
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import app.scan.device.TransportListener
import app.scan.device.deltaE
import app.scan.device.discovered
import app.scan.device.settled
import app.util.SensorSdkUtils
import com.android.volley.Request
import com.android.volley.VolleyError
import com.nix.nixsensor_lib.BluetoothLeService
import org.jdeferred2.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensor.standin.ColorSensorStandIn
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration

/**
 * The sensor SDK driver on the sensor stand-in, joined as DeviceScanner joins it when the config
 * says NixSDKEnabled: BluetoothScanner reports devices to a TransportListener, each device to a
 * DeviceListener; the scanner connects and disconnects through the driver and measures through the
 * device. The SDK talks to the sensor through its bound BluetoothLeService.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothScannerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val session = TaskScope.create()
    private val driver = BluetoothScanner(app)
    private val found = mutableListOf<Device>()
    private val states = mutableListOf<DeviceState>()
    private lateinit var sensor: ColorSensorStandIn

    @get:Rule
    val requests = HeldRequests()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // the host binds the SDK's service, as Android does
        val service = Robolectric.setupService(BluetoothLeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java), service.onBind(Intent()))
        driver.addListener(object : TransportListener {
            override fun onDeviceFound(driver: DeviceDriver, device: Device) {
                found += device
            }

            override fun onScanStateChanged() {}
        })
    }

    @After
    fun tearDown() {
        ScanConfiguration.instance.limitScan = 0
    }

    private fun idle(ms: Long = 0) = if (ms == 0L) looper.idle() else looper.idleFor(Duration.ofMillis(ms))

    /** The checks run on worker threads of the SDK: wait for what they post. */
    private fun idleUntil(done: () -> Boolean) {
        // Runs up to 1000 rounds of a 2 ms sleep and 10 ms of looper time, about 10,000 ms of
        // looper time. It returns as soon as done holds; otherwise it ends without failing, and
        // the caller's own assertion reports the failure.
        repeat(1000) { if (done()) return; Thread.sleep(2); idle(10) }
    }

    private fun discover(model: ObservationSource = ObservationSource.NixPro2): NixDevice {
        sensor = ColorSensorStandIn(app, model)
        return discovered(driver, found, states) as NixDevice
    }

    /** Connected behind the serial check: an earlier check approved this sensor. */
    private fun connected(model: ObservationSource = ObservationSource.NixPro2): NixDevice {
        val device = discover(model)
        // Saving the serial first lets the connect pass the serial check.
        SensorSdkUtils.saveApprovedSerial(app, SERIAL)
        driver.connect(session, device)
        idleUntil { device.state == DeviceState.Ready }
        assertEquals(DeviceState.Ready, device.state)
        return device
    }

    /** A measurement; answer stands for the dashboard asked to authorise the device. */
    private fun scan(device: NixDevice, illuminants: Set<Illuminant>, answer: ((Request<*>) -> Unit)? = null):
        Pair<Observation?, DeviceError?> {
        val promise = device.connectWithTypes(session, illuminants)
        // After one idle the authorisation request is queued; it must name the app's bundle and
        // this serial.
        idle()
        if (answer != null) {
            val request = requests.queued.removeAt(0)
            assertTrue(request.url.contains("authorize-device?b=com.bratavan.duluxcz.android&s=$SERIAL"))
            answer(request)
        }
        return settled(promise)
    }

    @Test
    fun discoversConnectsThroughTheServiceAndDisconnects() {
        val device = discover()
        assertEquals(ObservationSource.NixPro2, device.type)
        assertEquals(sensor.address, device.name)

        SensorSdkUtils.saveApprovedSerial(app, SERIAL)
        driver.connect(session, device)
        idleUntil { device.state == DeviceState.Ready }

        // what the service read; the battery's 87 on the SDK's scale
        val properties = device.properties.toMap()
        assertEquals(SERIAL, properties["Scan_Device_Serial_Number"])
        assertEquals("F1.4.2", properties["Scan_Device_Firmware_Revision"])
        assertEquals("H2.0", properties["Scan_Device_Hardware_Revision"])
        assertEquals("S2.7", properties["Scan_Device_Software_Revision"])
        assertEquals("78.0%", properties["Scan_Device_Battery"])
        // notifications are on: the battery follows the sensor (averaged); the link stays up
        sensor.battery = 55
        idle(11_000)
        assertEquals(0.52f, device.batteryLevel)
        // distinct() allows repeated state reports while connecting; only the order Connecting
        // then Ready is checked.
        assertEquals(listOf(DeviceState.Connecting, DeviceState.Ready), states.distinct())

        assertEquals(Unit, settled(driver.disconnect(session, device)!!).first)
        assertEquals(DeviceState.Disconnected, device.state)
    }

    @Test
    fun aConnectWithoutAnswerTimesOut() {
        val device = discover()
        sensor.inRange = false
        // The SDK connect also ends in Timeout when the sensor never answers.
        assertEquals(DeviceError.Timeout, settled(driver.connect(session, device)!!, 16_000).second)
        assertEquals(DeviceState.Disconnected, device.state)
    }

    @Test
    fun theAllocationAndSerialChecksRefuseTheStandInAndTheDeviceEndsLocked() {
        val device = discover()
        // The serial check's host is not reachable here: its request fails before it is sent
        val system = ProxySelector.getDefault()
        // Every proxy lookup throws, so any connection opened through the default ProxySelector
        // fails before anything is sent.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> = throw IllegalStateException("no network in tests: $uri")
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            driver.connect(session, device)
            idleUntil { device.state == DeviceState.Locked }
        } finally {
            // ProxySelector's default is global to the JVM, so it is restored even if the wait
            // throws.
            ProxySelector.setDefault(system)
        }
        // Sixteen more seconds pass to show that Locked is final and no timeout undoes it.
        idle(16_000)
        assertEquals(DeviceState.Locked, device.state)
        // A locked device refuses to measure.
        assertEquals(DeviceError.NotConnected, settled(device.connectWithTypes(session, setOf(Illuminant.D50_2))).second)
    }

    @Test
    fun measuresInEachModeBehindTheChecks() {
        val device = connected()
        val surface = LabColor(62.0, 18.0, -25.0, Illuminant.D50_2)
        sensor.surface = surface

        val both = setOf(Illuminant.D50_2, Illuminant.D65_10)
        val observation = scan(device, both, requests::approve).first!!
        assertEquals(SERIAL, observation.serial)
        assertEquals(ObservationSource.NixPro2, observation.source)
        for (illuminant in both) {
            assertTrue(deltaE(surface.withIlluminant(illuminant), observation.findLab(illuminant)!!) < 0.5)
        }

        // one mode alone; the approval is kept: no one is asked again
        sensor.surface = LabColor(30.0, -10.0, 5.0, Illuminant.D50_2)
        // Only D65_10 is requested, and no answer is passed because the earlier approval is kept.
        val lab = scan(device, setOf(Illuminant.D65_10)).first!!.findLab(Illuminant.D65_10)!!
        assertTrue(deltaE(sensor.surface.toLab().withIlluminant(Illuminant.D65_10), lab) < 0.5)
        assertTrue(requests.queued.isEmpty())
    }

    @Test
    fun aLinkLostDuringAScanFailsTheScan() {
        val device = connected()
        // The scan is started directly, and the link drops before the looper runs.
        val scan = device.scanWithIlluminants(session, setOf(Illuminant.D50_2), true)
        sensor.loseLink()
        assertEquals(DeviceError.NotConnected, settled(scan).second)
        // A lost link both fails the scan and disconnects the device.
        assertEquals(DeviceState.Disconnected, device.state)
    }

    @Test
    fun ambientLightAndAnUnsupportedModeReportTheirErrors() {
        val device = connected(ObservationSource.NixPro)
        sensor.ambientLight = true
        assertEquals(DeviceError.AmbientLight, scan(device, setOf(Illuminant.D50_2), requests::approve).second)
        assertEquals(DeviceState.Ready, device.state)

        // the Nix Pro has no D65/10 calibration slot
        assertEquals(DeviceError.NotSupported,
            settled(device.scanWithIlluminants(session, setOf(Illuminant.D65_10), true)).second)
    }

    @Test
    fun noAnswerAsksForTheInternetAndARefusalLocksTheDevice() {
        val device = connected()
        // An error without a response means the dashboard was not reached: the scan asks for
        // internet and the device stays Ready.
        assertEquals(DeviceError.InternetRequired, scan(device, setOf(Illuminant.D50_2)) { it.deliverError(VolleyError()) }.second)
        assertEquals(DeviceState.Ready, device.state)

        // A 403 refusal locks the device.
        assertEquals(DeviceError.UnauthorizedDevice, scan(device, setOf(Illuminant.D50_2)) { requests.refuse(it, "Not authorized") }.second)
        assertEquals(DeviceState.Locked, device.state)
    }

    @Test
    fun theScanLimitLocksTheDevice() {
        // After one counted attempt, the next scan locks the device, and no authorisation request
        // goes out.
        ScanConfiguration.instance.limitScan = 1
        val device = connected()
        sensor.ambientLight = true
        assertEquals(DeviceError.AmbientLight, scan(device, setOf(Illuminant.D50_2)).second)
        assertEquals(DeviceError.UnauthorizedDevice, scan(device, setOf(Illuminant.D50_2)).second)
        assertEquals(DeviceState.Locked, device.state)
        assertTrue(requests.queued.isEmpty())
    }

    /**
     * The serial the sensor reports, shared by the saved approval, the request URL check and the
     * property check.
     */
    private companion object {
        const val SERIAL = "00412B17C05E"
    }
}
