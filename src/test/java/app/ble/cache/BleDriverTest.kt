/*
 * Drives BleDriver and NitroNixDevice end to end against ColorSensorStandIn on the main looper:
 * discovery, connection, the device information read, battery and signal polling, measurement
 * behind the dashboard's device authorisation, and locking. Shared fields carry state between
 * steps: found and states collect what the listeners report, queued holds the dashboard requests
 * caught by the HeldRequests rule, and session is the TaskScope every call runs in. Time moves
 * only when idle is called, so the helpers advance the looper between starting an operation and
 * checking its result.
 */
package app.ble.cache

import android.Manifest
import android.bluetooth.BluetoothStatusCodes
import android.os.Looper
import app.auth.GsonRequest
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
import app.util.asV2
import com.android.volley.VolleyError
import org.jdeferred2.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sensor.standin.ColorSensorStandIn
import java.time.Duration

/**
 * The default driver on the sensor stand-in, joined as DeviceScanner joins it: the driver reports
 * devices to a TransportListener, each device to a DeviceListener, and the scanner connects through
 * the driver and measures through the device.
 */
@RunWith(RobolectricTestRunner::class)
class BleDriverTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val session = TaskScope.create()
    private val driver = BleDriver(app)
    private val found = mutableListOf<Device>()
    /**
     * Counts scan state changes; used to see that scanning started and that switching Bluetooth
     * off is reported.
     */
    private var scanEvents = 0
    private val states = mutableListOf<DeviceState>()
    /**
     * Set by discover, which creates a new sensor each time it is called.
     */
    private lateinit var sensor: ColorSensorStandIn

    @get:Rule
    val requests = HeldRequests()
    private val queued get() = requests.queued

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        driver.addListener(object : TransportListener {
            override fun onDeviceFound(driver: DeviceDriver, device: Device) {
                found += device
            }

            override fun onScanStateChanged() {
                scanEvents++
            }
        })
    }

    @After
    fun tearDown() {
        // limitScan is shared configuration, so it is reset to keep a limit set by one test out of
        // the next.
        ScanConfiguration.instance.limitScan = 0
    }

    /**
     * With zero, only what is already due runs; a positive value also moves the clock forward by
     * that many milliseconds.
     */
    private fun idle(ms: Long = 0) = if (ms == 0L) looper.idle() else looper.idleFor(Duration.ofMillis(ms))

    private fun discover(): NitroNixDevice {
        sensor = ColorSensorStandIn(app, ObservationSource.NixPro2)
        return discovered(driver, found, states) as NitroNixDevice
    }

    /**
     * Waits one second of looper time after connecting, which is enough to reach Ready.
     */
    private fun connected(): NitroNixDevice {
        val device = discover()
        driver.connect(session, device)
        idle(1000)
        assertEquals(DeviceState.Ready, device.state)
        return device
    }

    /** The LED characteristic's value after each change, sampled every 10 ms for ms. */
    private fun ledWrites(device: NitroNixDevice, ms: Long): List<Int> {
        val seen = mutableListOf<Int>()
        repeat((ms / 10).toInt()) {
            idle(10)
            val led = device.device.gatt?.getService(NitroNixDevice.NIX_SERVICE)
                ?.getCharacteristic(NitroNixDevice.LED_CHARACTERISTIC.uuid)
            // The first byte is masked to read as unsigned, so 0xFF comes back as 255 rather than
            // -1.
            val value = led?.value?.first()?.toInt()?.and(0xFF)
            if (value != null && value != seen.lastOrNull()) seen += value
        }
        return seen
    }

    /**
     * Starts a measurement for every illuminant the device type supports. After one idle any
     * authorisation request is in queued, and answer, if given, responds to the oldest one.
     */
    private fun startScan(device: NitroNixDevice, answer: ((GsonRequest<*>) -> Unit)?): Promise<Observation, DeviceError, Unit> {
        val promise = device.connectWithTypes(session, device.type.supportedIlluminants.toSet())
        idle()
        // If answer is null, any queued request is left unanswered for the caller to inspect.
        if (answer != null) answer(queued.removeAt(0) as GsonRequest<*>)
        return promise
    }

    private fun scan(device: NitroNixDevice, answer: ((GsonRequest<*>) -> Unit)? = null) = settled(startScan(device, answer))

    private fun approve(request: GsonRequest<*>) {
        // The request must name the app's bundle and the sensor's serial.
        assertTrue(request.url.contains("authorize-device?b=com.bratavan.duluxcz.android&s=00412B17C05E"))
        requests.approve(request)
    }

    private fun refuse(request: GsonRequest<*>) = requests.refuse(request, "Device not authorized")

    @Test
    fun discoversConnectsReadsTheDeviceAndDisconnects() {
        val device = discover()
        assertEquals(ObservationSource.NixPro2, device.type)
        assertEquals(sensor.address, device.name)
        assertTrue(scanEvents > 0)

        driver.connect(session, device)
        // connected, it flashes its LED once
        assertEquals(listOf(0xFF, 0x00), ledWrites(device, 1000))
        assertEquals(listOf(DeviceState.Connecting, DeviceState.Ready), states)

        assertNotNull(settled(device.loadInfo(session)).first)
        val properties = device.properties.toMap()
        assertEquals("F1.4.2", properties["Scan_Device_Firmware_Revision"])
        assertEquals("H2.0", properties["Scan_Device_Hardware_Revision"])
        assertEquals("S2.7", properties["Scan_Device_Software_Revision"])
        assertEquals("00412B17C05E", properties["Scan_Device_Serial_Number"])
        assertEquals(0.87f, device.batteryLevel)

        // while connected, the ping loop follows the battery and the signal
        sensor.battery = 55
        sensor.rssi = -70
        // Ten seconds give the ping loop time to read the new battery and signal values.
        idle(10_000)
        assertEquals(0.55f, device.batteryLevel)
        assertEquals(1.01076f, device.rssi, 1e-4f)

        assertNotNull(settled(driver.disconnect(session, device)!!).first)
        assertEquals(DeviceState.Disconnected, device.state)
        // After disconnecting, the device no longer holds a GATT handle.
        assertEquals(null, device.device.gatt)
    }

    @Test
    fun aFailedConnectEndsDisconnectedAndALostLinkEndsTheConnection() {
        val device = discover()
        sensor.inRange = false
        // Out of range, the connect ends in Timeout and leaves the device Disconnected.
        assertEquals(DeviceError.Timeout, settled(driver.connect(session, device)!!, 16_000).second)
        assertEquals(DeviceState.Disconnected, device.state)

        sensor.inRange = true
        driver.connect(session, device)
        idle(1000)
        assertEquals(DeviceState.Ready, device.state)
        // A link lost after Ready takes the device straight back to Disconnected.
        sensor.loseLink()
        idle()
        assertEquals(DeviceState.Disconnected, device.state)
    }

    @Test
    fun measuresUnderEachIlluminantBehindTheAuthorisation() {
        val device = connected()
        val surface = LabColor(62.0, 18.0, -25.0, Illuminant.D50_2)
        sensor.surface = surface

        val observation = scan(device, ::approve).first!!
        assertEquals("00412B17C05E", observation.serial)
        assertEquals(ObservationSource.NixPro2, observation.source)
        for (illuminant in listOf(Illuminant.D50_2, Illuminant.D65_10)) {
            // Each illuminant's reading must be within 0.5 delta E of the surface converted to
            // that illuminant.
            assertTrue(deltaE(surface.withIlluminant(illuminant), observation.findLab(illuminant)!!) < 0.5)
        }
        // the LED is off again after the reading
        assertEquals(listOf(0x00), ledWrites(device, 100))

        // the approval is kept: the next scan asks no one
        sensor.surface = LabColor(30.0, -10.0, 5.0, Illuminant.D50_2)
        assertTrue(deltaE(sensor.surface.toLab(), scan(device).first!!.findLab(Illuminant.D50_2)!!) < 0.5)
        assertTrue(queued.isEmpty())
    }

    @Test
    fun aWriteThatFailsToStartLeavesTheNextWriteItsAnswer() {
        val device = connected()
        val gatt = shadowOf(device.device.gatt)
        fun led(on: Boolean) = settled(device.device.write(session, NitroNixDevice.LED_CHARACTERISTIC, on).asV2())
        // The first write fails to start with an unknown status. The second write, started
        // normally, must get its own success and not the failure left over from the first.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        assertEquals(DeviceError.Unreachable, led(true).second)
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        assertEquals(Unit, led(true).first)
        assertEquals(listOf(0xFF), ledWrites(device, 10))
    }

    @Test
    fun notificationsInQuickSuccessionEachReachTheListenerWithTheirOwnValue() {
        val ble = connected().device
        val gatt = ble.gatt!!
        val characteristic = gatt.getService(NitroNixDevice.NIX_SERVICE)
            .getCharacteristic(NitroNixDevice.READING_CHARACTERISTIC.uuid)
        val received = mutableListOf<Byte>()
        // One callback is set for the reading characteristic, replacing any others, so received
        // holds only these two values.
        ble.notifyCallbacks[characteristic.uuid] = mutableListOf({ value: ByteArray -> received += value.single() })
        // Both changes arrive back to back on the same characteristic object before the looper
        // runs, so each delivery must carry its own value rather than the object's latest one.
        val callback = GattCallbackAdapter(ble)
        for (value in listOf<Byte>(1, 2)) {
            characteristic.value = byteArrayOf(value)
            callback.onCharacteristicChanged(gatt, characteristic)
        }
        idle()
        assertEquals(listOf<Byte>(1, 2), received)
    }

    @Test
    fun tooMuchAmbientLightRejectsAndPulsesTheLed() {
        val device = connected()
        sensor.ambientLight = true
        val promise = startScan(device, ::approve)
        // The LED pulses twice within 400 ms while the reading is refused.
        assertEquals(listOf(0xFF, 0x00, 0xFF, 0x00), ledWrites(device, 400))
        assertEquals(DeviceError.AmbientLight, settled(promise).second)
        // Ambient light fails only this scan; the device stays Ready.
        assertEquals(DeviceState.Ready, device.state)
    }

    @Test
    fun noAnswerAsksForTheInternetAndARefusalLocksTheDevice() {
        val device = connected()
        // A Volley error without a response counts as no answer from the dashboard, and the device
        // stays usable.
        assertEquals(DeviceError.InternetRequired, scan(device) { it.deliverError(VolleyError()) }.second)
        assertEquals(DeviceState.Ready, device.state)

        assertEquals(DeviceError.UnauthorizedDevice, scan(device, ::refuse).second)
        assertEquals(DeviceState.Locked, device.state)
        // Once locked, every later scan reports NotConnected.
        assertEquals(DeviceError.NotConnected, scan(device).second)
    }

    @Test
    fun theScanLimitLocksTheDevice() {
        // With a limit of one, the first attempt counts even though it fails on ambient light, so
        // the second is refused.
        ScanConfiguration.instance.limitScan = 1
        val device = connected()
        sensor.ambientLight = true
        assertEquals(DeviceError.AmbientLight, scan(device).second)
        idle(1000)
        assertEquals(DeviceError.UnauthorizedDevice, scan(device).second)
        assertEquals(DeviceState.Locked, device.state)
        // Neither scan queued an authorisation request.
        assertTrue(queued.isEmpty())
    }

    @Test
    fun bluetoothOffAndOnResumesScanning() {
        discover()
        val events = scanEvents
        sensor.bluetoothOff()
        idle()
        // Switching Bluetooth off is reported as a scan state change.
        assertTrue(scanEvents > events)
        // found is cleared so that single() below sees only what was found after Bluetooth came
        // back.
        found.clear()

        sensor.bluetoothOn()
        idle()
        assertEquals(sensor.address, found.single().name)
    }
}
