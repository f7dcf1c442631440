/*
 * Stand-in for the Bluetooth colour sensor (a device that can't be had here), on Robolectric's
 * Bluetooth shadows. It advertises under a model's name to BluetoothLeScanner scans, answers
 * connectGatt through the app's BluetoothGattCallback (ShadowBluetoothGatt serves the reads,
 * writes and descriptor writes; this class adds the device's side: connection, reachability,
 * notifications) and serves the GATT database both drivers use:
 *   1800 GAP: 2a00 model name.  180a: 2a26 firmware, 2a27 hardware, 2a28 software, 2a29 maker.
 *   180f: 2a19 battery (read, notify).
 *   bebc4000: 4001 measurement request (write), 4002 reading (notify: four LE uint16, the drivers
 *   take values 1, 3, 2 as channels a, b, c), 4003 LED/slot (write), 4004 USB (read, notify),
 *   4005 ready (read, 0xFF), 400b-400d D50/2 calibration X, Y, Z, 400f-4011 D65/10 calibration
 *   (only on models that measure D65/10), 400e serial (bytes), 401a note (ASCII).
 * A calibration row is ten LE doubles: a^2, ab, ac, a, b^2, bc, b, c^2, c, 1 give 100 * X (Y, Z).
 * Given the surface colour, a reading is the raw triple that the served D50 rows map back to its
 * D50 XYZ (their inverse, solved by iteration); the D65/10 rows are the D50 rows adapted with the
 * app's own XyzColor.adaptTo, so the same reading gives the colour under either illuminant.
 * Where the drivers disagree, the code decides:
 * - 4003: the default driver writes 0xFF/0x00 (LED on/off), the SDK the slot 0xFF, 0xFE (mode 2
 *   on pro2/qc) or 0x00. 0xFF and 0xFE light the sample alike; 0x00 leaves it dark, so a reading
 *   then is the ambient check (zero in the dark; the drivers reject a sum > 1 or a channel > 50).
 * - 2a19 holds the battery percentage (GATT Battery Level, as the default driver reads it); the
 *   SDK maps the same byte through its own 40..100 scale.
 * - 400e is binary and shown as hex (SDK's EXTRA_DATA_HEX, NitroNixDevice.decodeSerialNumber).
 */
package sensor.standin

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.color.ColorProvider
import app.color.Illuminant
import app.color.LabColor
import app.color.ObservationSource
import app.color.XyzColor
import org.ejml.simple.SimpleMatrix
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.roundToInt

class ColorSensorStandIn(
    private val context: Context,
    val model: ObservationSource,
    val address: String = "C4:7F:51:0A:2B:17",
    val serial: ByteArray = byteArrayOf(0x00, 0x41, 0x2B, 0x17, 0xC0.toByte(), 0x5E),
    val note: String = "Stand-in"
) {
    /** What the sensor is pressed on: a LabColor (any illuminant) or an sRGB RgbColor. */
    var surface: ColorProvider = LabColor(50.0, 0.0, 0.0, Illuminant.D50_2)

    /** Light leaking under the sensor: readings with the LED off are no longer dark. */
    var ambientLight = false

    /**
     * False once the link is lost: no more advertisements, and connection attempts time out with
     * status 133 (scans started later still get the first advertisement from the shadow scanner).
     */
    var inRange = true

    var battery = 87
        set(value) {
            field = value
            links.filter { it.live }.forEach { notify(it, sig(0x2a19), byteArrayOf(value.toByte())) }
        }

    var rssi = -58
        set(value) {
            field = value
            links.forEach { it.shadow.setRssi(value) }
        }

    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private val links = mutableListOf<Link>()
    private var led = 0

    init {
        Shadow.extract<ShadowBluetoothDevice>(device).apply {
            setName(model.displayName)
            setGattConnectionInterceptor { open(it) }
        }
        adapter.enable()
        val scanner = adapter.bluetoothLeScanner
        // Kept by the shadow scanner for every scan started later
        Shadow.extract<ShadowBluetoothLeScanner>(scanner).addScanResult(advertisement())
        advertise()
    }

    /** Sends one advertisement to the scans running now. */
    fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        if (!inRange) return
        val result = advertisement()
        for (scan in Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans) {
            val callback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
    }

    /** The device goes out of range: open links drop with status 8 (connection timeout). */
    fun loseLink() {
        inRange = false
        links.filter { it.live }.forEach { it.drop(GATT_CONN_TIMEOUT) }
    }

    fun bluetoothOff() {
        val scanner = adapter.bluetoothLeScanner
        stateChanged(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_ON)
        links.filter { it.live }.forEach { it.drop(GATT_CONN_TERMINATE_LOCAL_HOST) }
        // The stack ends every scan; without BLE-only scanning the adapter then gives no scanner
        scanner?.let { Shadow.extract<ShadowBluetoothLeScanner>(it).scanCallbacks.forEach(it::stopScan) }
        adapter.disable()
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setBleScanAlwaysAvailable(false)
        stateChanged(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF)
    }

    fun bluetoothOn() {
        stateChanged(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_OFF)
        Shadow.extract<ShadowBluetoothAdapter>(adapter).setBleScanAlwaysAvailable(true)
        adapter.enable()
        stateChanged(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON)
    }

    private fun stateChanged(state: Int, previous: Int) = context.sendBroadcast(
        Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, state)
            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
    )

    private fun advertisement(): ScanResult {
        val name = model.displayName!!.toByteArray()
        // Flags (LE general discoverable, no BR/EDR), then the complete local name
        val data = byteArrayOf(2, 1, 6, (name.size + 1).toByte(), 9) + name
        return ScanResult(device, ScanRecord.parseFromBytes(data), rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** A new BluetoothGatt of the app: this device's side of it, connected once the stack posts. */
    private fun open(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val link = Link(gatt, shadow, shadow.gattCallback, database())
        shadow.gattCallback = link
        // The shadow keeps discoverable services in a HashSet; discovery gives them in the
        // device's order (GAP first, as a real device does) with an ordered set
        ReflectionHelpers.setField(shadow, "discoverableServices", LinkedHashSet<BluetoothGattService>())
        for (service in link.services) {
            shadow.addDiscoverableService(service)
            service.characteristics.filter { it.properties and NOTIFY != 0 }
                .forEach { shadow.allowCharacteristicNotification(it) }
        }
        shadow.setRssi(rssi)
        links += link
        handler.post { if (!shadow.isClosed) shadow.notifyConnection(address) }
    }

    private fun database(): List<BluetoothGattService> {
        val d65 = Illuminant.D65_10 in model.supportedIlluminants
        val sensor = mutableListOf(
            characteristic(nix(0x4001), WRITE), characteristic(nix(0x4002), NOTIFY),
            characteristic(nix(0x4003), WRITE), characteristic(nix(0x4004), READ or NOTIFY, byteArrayOf(0)),
            characteristic(nix(0x4005), READ, byteArrayOf(0xFF.toByte())),
            characteristic(nix(0x400e), READ, serial), characteristic(nix(0x401a), READ, note.toByteArray(Charsets.US_ASCII))
        )
        val groups = if (d65) listOf(0x400b to D50_ROWS, 0x400f to D65_ROWS) else listOf(0x400b to D50_ROWS)
        for ((first, rows) in groups) {
            rows.forEachIndexed { i, row ->
                val bytes = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN)
                row.forEach { bytes.putDouble(it) }
                // The D50 group is 400b-400d with the serial at 400e after it
                sensor += characteristic(nix(first + i), READ, bytes.array())
            }
        }
        val hardware = if (d65) "H2.0" else "H1.2"
        return listOf(
            service(sig(0x1800), characteristic(sig(0x2a00), READ, model.displayName!!.toByteArray())),
            service(
                sig(0x180a), characteristic(sig(0x2a26), READ, "F1.4.2".toByteArray()),
                characteristic(sig(0x2a27), READ, hardware.toByteArray()),
                characteristic(sig(0x2a28), READ, "S2.7".toByteArray()),
                characteristic(sig(0x2a29), READ, "Colour sensor stand-in".toByteArray())
            ),
            service(sig(0x180f), characteristic(sig(0x2a19), READ or NOTIFY, byteArrayOf(battery.toByte()))),
            service(nix(0x4000), *sensor.toTypedArray())
        )
    }

    /** The app wrote a characteristic (the shadow acknowledges it): the device acts on it. */
    private fun written(link: Link, characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value ?: return
        when (characteristic.uuid) {
            nix(0x4003) -> led = value.firstOrNull()?.toInt()?.and(0xFF) ?: 0
            nix(0x4001) -> handler.post { notify(link, nix(0x4002), reading()) }
        }
    }

    private fun notify(link: Link, uuid: UUID, value: ByteArray) {
        val characteristic = link.services.flatMap { it.characteristics }.firstOrNull { it.uuid == uuid } ?: return
        characteristic.value = value
        val enabled = characteristic.getDescriptor(CCCD)?.value
            ?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
        if (link.live && enabled) {
            link.app.onCharacteristicChanged(link.gatt, characteristic, value)
        }
    }

    /** Four LE uint16: a clear channel, then a, c, b. */
    private fun reading(): ByteArray {
        val raw = when {
            led != 0 -> raw(surface)
            ambientLight -> intArrayOf(2100, 2900, 1700)
            else -> intArrayOf(0, 0, 0)
        }
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((raw.sum() / 3).toShort()).putShort(raw[0].toShort())
            .putShort(raw[2].toShort()).putShort(raw[1].toShort()).array()
    }

    /** The channels a, b, c that the D50 rows map to the surface's D50 XYZ. */
    private fun raw(surface: ColorProvider): IntArray {
        val xyz = surface.toLab().withIlluminant(Illuminant.D50_2).toXyz()
        val target = doubleArrayOf(xyz.x, xyz.y, xyz.z).mapIndexed { i, v -> 100 * v - D50_ROWS[i][9] }
        var raw = doubleArrayOf(0.0, 0.0, 0.0)
        // rows(raw) = linear(raw) + squares(raw): raw = linear^-1 (target - squares(raw)); the
        // squares are small, so this converges in a few rounds
        repeat(30) {
            val (a, b, c) = raw
            val rest = D50_ROWS.mapIndexed { i, r ->
                target[i] - (r[0] * a * a + r[1] * a * b + r[2] * a * c + r[4] * b * b + r[5] * b * c + r[7] * c * c)
            }
            raw = DoubleArray(3) { k -> (0..2).sumOf { j -> RESPONSE[k][j] * rest[j] / 100 } }
        }
        return IntArray(3) { raw[it].roundToInt().coerceIn(0, 0xFFFF) }
    }

    /** The device's end of one BluetoothGatt: it passes the stack's answers on while the link is up. */
    private inner class Link(
        val gatt: BluetoothGatt,
        val shadow: ShadowBluetoothGatt,
        val app: BluetoothGattCallback,
        val services: List<BluetoothGattService>
    ) : BluetoothGattCallback() {
        var up = false
        val live get() = up && !shadow.isClosed

        fun drop(status: Int) {
            up = false
            if (!shadow.isClosed) app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)
        }

        /**
         * The app's callbacks are called from this class on the main looper or on the calling
         * thread. Android's BluetoothGatt, when given no Handler, calls them on a binder thread.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (inRange && adapter.isEnabled) {
                    up = true
                    app.onConnectionStateChange(gatt, status, newState)
                } else {
                    // Nobody answers: the stack gives up with GATT_ERROR (133) after 30 s
                    handler.postDelayed({ drop(GATT_ERROR) }, 30_000)
                }
            } else if (up) {
                up = false
                app.onConnectionStateChange(gatt, status, newState)
            }
        }

        // The shadow discovers inside discoverServices(); a real stack answers after it returns
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { if (live) app.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (live) app.onCharacteristicRead(gatt, characteristic, value, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (live) {
                written(this, characteristic)
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (live) app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (live) app.onReadRemoteRssi(gatt, rssi, status)
        }
    }

    private companion object {
        const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        const val GATT_CONN_TIMEOUT = 0x08
        const val GATT_CONN_TERMINATE_LOCAL_HOST = 0x16
        const val GATT_ERROR = 0x85
        val CCCD: UUID = sig(0x2902)

        fun sig(n: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(n))
        fun nix(n: Int): UUID = UUID.fromString("bebc%04x-c4ba-e4a6-4422-dbb176d3a537".format(n))

        fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }

        fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
            BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                setValue(value)
                if (properties and NOTIFY != 0) {
                    addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE).apply {
                        setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                    })
                }
            }

        /** Counts of channels a, b, c per unit of D50 X, Y, Z (white gives about 35700, 34200, 26000). */
        val RESPONSE = arrayOf(
            doubleArrayOf(30000.0, 8000.0, -1500.0),
            doubleArrayOf(-4000.0, 36000.0, 2500.0),
            doubleArrayOf(1000.0, -3000.0, 34000.0)
        )

        /**
         * The D50/2 calibration: the inverse of RESPONSE (scaled to 100 * XYZ), small second-order
         * terms (a^2, ab, ac, b^2, bc, c^2 per row) and a dark offset.
         */
        val D50_ROWS: List<DoubleArray> = SimpleMatrix(RESPONSE).invert().scale(100.0).let { linear ->
            val squares = arrayOf(
                doubleArrayOf(6e-10, -3e-10, 1e-10, 4e-10, 0.0, -2e-10),
                doubleArrayOf(-2e-10, 5e-10, 0.0, 7e-10, -3e-10, 1e-10),
                doubleArrayOf(1e-10, 0.0, -4e-10, -2e-10, 3e-10, 8e-10)
            )
            val offsets = doubleArrayOf(-0.03, -0.02, -0.04)
            List(3) { i ->
                val s = squares[i]
                doubleArrayOf(s[0], s[1], s[2], linear[i, 0], s[3], s[4], linear[i, 1], s[5], linear[i, 2], offsets[i])
            }
        }

        /** The D50 rows followed by the app's own chromatic adaptation to D65/10. */
        val D65_ROWS: List<DoubleArray> = run {
            val columns = List(3) { j ->
                val unit = DoubleArray(3) { if (it == j) 1.0 else 0.0 }
                XyzColor(unit[0], unit[1], unit[2], Illuminant.D50_2).adaptTo(Illuminant.D65_10)
            }
            List(3) { i ->
                DoubleArray(10) { k ->
                    (0..2).sumOf { j -> doubleArrayOf(columns[j].x, columns[j].y, columns[j].z)[i] * D50_ROWS[j][k] }
                }
            }
        }
    }
}
