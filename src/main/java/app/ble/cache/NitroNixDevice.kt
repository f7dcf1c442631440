/*
 * Presents one Bluetooth LE colour sensor to the scanner as a Device, wrapping a BleDevice whose
 * callbacks come back here. It tracks connection state, signal, battery and device info, and
 * notifies a single listener when they change. A scan reads calibration and raw readings through
 * chained jdeferred promises and turns them into XYZ colours with calibrateXyz. The
 * executionContext scope is shared by the ping loop, blinking and scans, and disconnectAll swaps
 * it for a fresh one. loadInfo needs state Ready or Locked, while connectWithTypes needs Ready and
 * a settled readyPromise.
 */
package app.ble.cache

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import app.auth.App
import app.auth.AppConfiguration
import app.auth.GsonRequest
import app.auth.TaskScope
import app.color.ColorProvider
import app.color.Illuminant
import app.color.Observation
import app.color.ObservationSource
import app.color.XyzColor
import app.devices.ScanConfiguration
import app.scan.device.Device
import app.scan.device.DeviceError
import app.scan.device.DeviceListener
import app.scan.device.DeviceState
import app.util.AndroidUtils
import app.util.asV1
import app.util.asV2
import com.android.volley.Request
import org.jdeferred2.DoneFilter
import org.jdeferred2.Promise
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred2.android.AndroidDeferredObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.Date
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.pow

/**
 * Equality, hashing, name and toString all come from the Bluetooth address, so two wrappers built
 * for the same peripheral count as one device.
 */
class NitroNixDevice(
    private val context: Context,
    device: BluetoothDevice,
    override val type: ObservationSource,
    rssi: Int
) : Device, BleDevice.Callback {

    /**
     * The identity hash tells apart log lines from two wrappers that share an address.
     */
    internal val logTag = "NitroNixDevice/${device.address}/${System.identityHashCode(this)}"

    /**
     * Built from the same BluetoothDevice and first RSSI; init makes this object its listener, so
     * onRssiUpdated and onLinkLost arrive here.
     */
    internal val device: BleDevice = BleDevice(context, device, rssi)

    /**
     * Starts already resolved, so blink and connectWithTypes are not held back before anything
     * replaces it; connectWithTypes rejects with Unreachable while it is pending.
     */
    internal var readyPromise: Promise<Unit, DeviceError, Unit> =
        AndroidDeferredObject<Unit, DeviceError, Unit>().resolve(Unit).promise()

    private val address: String = device.address

    /**
     * Changed only through updateState, which notifies the listener only when the value really
     * differs.
     */
    override var state: DeviceState = DeviceState.Disconnected
        private set

    /**
     * Only one listener is held; addListener replaces it rather than adding another.
     */
    var listener: DeviceListener? = null

    internal var serial: String? = null
    internal var firmware: String? = null
    internal var hardware: String? = null
    internal var software: String? = null
    /**
     * A fraction from batteryLevel, so a reported byte of 87 is stored as 0.87.
     */
    internal var battery: Float? = null

    /**
     * A child of a freshly created root scope; calling cancelContext cancels every task started in
     * it.
     */
    internal var executionContext: TaskScope
    private var cancelContext: () -> Unit
    init {
        val (cancel, scope) = TaskScope.child(TaskScope.create())
        executionContext = scope
        cancelContext = cancel
        this.device.listener = this
    }

    companion object {
        @JvmField
        val DEVICE_INFO_SERVICE: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        @JvmField
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        val NIX_SERVICE: UUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537")

        /**
         * Device-information keys pass 24 * 60 * 60 = 86,400; battery, reading, LED and request keys
         * pass 0; calibration, serial and note keys pass 2,592,000, the same value as
         * CACHE_TTL_SECONDS.
         */
        val FIRMWARE_REVISION_CHARACTERISTIC = CacheKey("00002a26-0000-1000-8000-00805f9b34fb", DEVICE_INFO_SERVICE, 24 * 60 * 60)
        val HARDWARE_REVISION_CHARACTERISTIC = CacheKey("00002a27-0000-1000-8000-00805f9b34fb", DEVICE_INFO_SERVICE, 24 * 60 * 60)
        val SOFTWARE_REVISION_CHARACTERISTIC = CacheKey("00002a28-0000-1000-8000-00805f9b34fb", DEVICE_INFO_SERVICE, 24 * 60 * 60)
        val BATTERY_LEVEL_CHARACTERISTIC = CacheKey("00002a19-0000-1000-8000-00805f9b34fb", BATTERY_SERVICE, 0)
        val READING_CHARACTERISTIC = CacheKey("bebc4002-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 0)
        val LED_CHARACTERISTIC = CacheKey("bebc4003-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 0)
        val READ_REQUEST_CHARACTERISTIC = CacheKey("bebc4001-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 0)
        val CALIBRATION_GROUP1_A = CacheKey("bebc400b-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP1_B = CacheKey("bebc400c-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP1_C = CacheKey("bebc400d-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP2_A = CacheKey("bebc400f-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP2_B = CacheKey("bebc4010-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP2_C = CacheKey("bebc4011-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP3_A = CacheKey("bebc4012-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP3_B = CacheKey("bebc4013-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP3_C = CacheKey("bebc4014-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP4_A = CacheKey("bebc4015-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP4_B = CacheKey("bebc4016-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val CALIBRATION_GROUP4_C = CacheKey("bebc4017-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val SERIAL_NUMBER_CHARACTERISTIC = CacheKey("bebc400e-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)
        val NOTE_CHARACTERISTIC = CacheKey("bebc401a-c4ba-e4a6-4422-dbb176d3a537", NIX_SERVICE, 30 * 24 * 60 * 60)

        /**
         * Index 0 or 1 is picked in scanSingle through the illuminant index constants; the three
         * keys of the chosen inner list are read together.
         */
        val calibrationGroups = listOf(
            listOf(CALIBRATION_GROUP1_A, CALIBRATION_GROUP1_B, CALIBRATION_GROUP1_C),
            listOf(CALIBRATION_GROUP2_A, CALIBRATION_GROUP2_B, CALIBRATION_GROUP2_C),
            listOf(CALIBRATION_GROUP3_A, CALIBRATION_GROUP3_B, CALIBRATION_GROUP3_C),
            listOf(CALIBRATION_GROUP4_A, CALIBRATION_GROUP4_B, CALIBRATION_GROUP4_C)
        )

        /**
         * scanSingle maps Illuminant.D50_2 to index 0 and every other illuminant to index 1.
         */
        const val ILLUMINANT_D50_INDEX = 0
        const val ILLUMINANT_D65_INDEX = 1

        const val CACHE_TTL_SECONDS = 30 * 24 * 60 * 60

        /**
         * Any length other than one byte gives null; otherwise the byte is divided by 100, so 100
         * gives 1.0 and 50 gives 0.5.
         */
        internal fun batteryLevel(bytes: ByteArray): Float? {
            if (bytes.size != 1) {
                return null
            }
            return bytes[0].toFloat() / 100
        }

        /**
         * 80 bytes hold ten little-endian 8-byte doubles, which is the ten coefficients each
         * calibrateXyz row indexes; any other length gives null.
         */
        fun decodeCalibration(bytes: ByteArray): DoubleArray? {
            if (bytes.size != 80) {
                return null
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val values = DoubleArray(10)
            for (i in 0 until 10) {
                values[i] = buffer.getDouble()
            }
            return values
        }

        // Four little-endian unsigned 16-bit values, returned in the order 1, 3, 2
        internal fun decodeRawValues(bytes: ByteArray): DoubleArray? {
            // Any length other than 8 bytes gives null.
            if (bytes.size != 8) {
                return null
            }
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val values = DoubleArray(4)
            for (i in 0 until 4) {
                // getShort is signed, so adding 65536 restores the unsigned value: bytes FF FF
                // read as -1 and become 65535.
                var value = buffer.getShort().toInt()
                if (value < 0) {
                    value += 65536
                }
                values[i] = value.toDouble()
            }
            // values[0] is read but not returned, so the result has the three entries calibrateXyz
            // uses as a, b and c.
            return doubleArrayOf(values[1], values[3], values[2])
        }

        /**
         * Each byte becomes two uppercase hex digits, high nibble first, so {0x1A, 0x05} gives
         * "1A05" and an empty array gives "". Masking with 0xf0 drops sign extension: byte 0xAB is
         * -85 as an Int, the mask gives 0xA0, and ushr 4 gives 10, which is 'A'.
         */
        fun decodeSerialNumber(bytes: ByteArray): String {
            val result = StringBuffer()
            val digits = "0123456789ABCDEF".toCharArray()
            for (b in bytes) {
                result.append(digits[(b.toInt() and 0xf0) ushr 4])
                result.append(digits[b.toInt() and 0xf])
            }
            return result.toString()
        }

        fun decodeUtf8(bytes: ByteArray): String {
            return String(bytes, Charset.forName("utf-8"))
        }

        // Second-order polynomial per XYZ component over the three raw channel values
        fun calibrateXyz(
            raw: DoubleArray?,
            calibration: List<DoubleArray>,
            illuminant: Illuminant
        ): XyzColor? {
            // A null raw gives null. Otherwise calibration needs at least three rows of ten
            // coefficients and raw needs three values, or indexing throws.
            if (raw != null) {
                val rowX = calibration[0]
                val rowY = calibration[1]
                val rowZ = calibration[2]
                val a = raw[0]
                val b = raw[1]
                val c = raw[2]
                val tX = rowX[0] * a * a + rowX[1] * a * b + rowX[2] * a * c + rowX[3] * a +
                        rowX[4] * b * b + rowX[5] * b * c + rowX[6] * b +
                        rowX[7] * c * c + rowX[8] * c + rowX[9]
                val tY = rowY[0] * a * a + rowY[1] * a * b + rowY[2] * a * c + rowY[3] * a +
                        rowY[4] * b * b + rowY[5] * b * c + rowY[6] * b +
                        rowY[7] * c * c + rowY[8] * c + rowY[9]
                val tZ = rowZ[0] * a * a + rowZ[1] * a * b + rowZ[2] * a * c + rowZ[3] * a +
                        rowZ[4] * b * b + rowZ[5] * b * c + rowZ[6] * b +
                        rowZ[7] * c * c + rowZ[8] * c + rowZ[9]
                // Each sum is divided by 100: a row whose only nonzero coefficient is [3] = 1
                // gives a component equal to a / 100.
                return XyzColor(tX / 100.0, tY / 100.0, tZ / 100.0, illuminant)
            }
            return null
        }
    }

    override fun addListener(listener: DeviceListener) {
        this.listener = listener
    }

    override fun onRssiUpdated(device: BleDevice) {
        listener?.onDeviceChanged(this)
    }

    /** A lost link ends the connection as close() does. */
    override fun onLinkLost(device: BleDevice) {
        close()
    }

    override fun markSeen() {
        device.updateLastActivity()
    }

    /**
     * The cast throws if other is not a NitroNixDevice. An RSSI of 0 means unknown, so it never
     * overwrites a known value.
     */
    override fun updateFrom(other: Device) {
        val otherDevice = (other as NitroNixDevice).device
        device.updateLastActivity()
        if (otherDevice.rssi != 0) {
            device.rssi = otherDevice.rssi
        }
    }

    override val lastSeen: Date
        get() = device.lastActivity

    override val name: String
        get() = address

    override val rssi: Float
        get() {
            val rssi = device.rssi
            // -1 when no signal strength is known
            if (rssi == 0) return -1.0f

            // Maps dBm to a score that grows as the signal weakens. For -63, power is 0.9 and
            // 0.9^10 ≈ 0.35. For -70, power is 1, so the second branch gives 0.89976 + 0.111 ≈
            // 1.01. For -80, power is about 1.143, giving roughly 2.63.
            val power = (1.0 * rssi) / (-70.0f)
            return if (power < 1.0) {
                max(0.0, power.pow(10.0)).toFloat()
            } else {
                (0.89976 * power.pow(7.7095) + 0.111).toFloat()
            }
        }

    override val batteryLevel: Float?
        get() = battery

    /**
     * Null entries are dropped. A battery of 0.87 becomes rint(87.0), shown as "87.0%". Signal
     * strength shows the raw RSSI rather than the score.
     */
    override val properties: List<Pair<String, String>>
        get() = listOf(
            "Scan_Device_Type" to type.localizedName,
            "Scan_Device_State" to state.label,
            "Scan_Device_Serial_Number" to serial,
            "Scan_Device_Battery" to battery?.let { "${Math.rint((it * 100).toDouble()).toFloat()}%" },
            "Scan_Device_Signal_Strength" to "${device.rssi} dB",
            "Scan_Device_Firmware_Revision" to firmware,
            "Scan_Device_Hardware_Revision" to hardware,
            "Scan_Device_Software_Revision" to software
        ).filter { it.second != null }.map { it.first to it.second!! }

    /**
     * Kept consistent with equals, since both use only the address.
     */
    override fun hashCode(): Int = address.hashCode()

    override fun toString(): String = "$type/$address"

    override fun equals(other: Any?): Boolean {
        if (other is NitroNixDevice) {
            return other.address == address
        }
        return false
    }

    /**
     * The scope is cancelled before disconnecting, so the ping loop and pulses stop before the
     * link goes down; DisconnectHandler then runs on the result of the disconnect.
     */
    fun close(): Promise<Unit, DeviceError, Unit> {
        disconnectAll()
        return device.disconnect().then(DisconnectHandler(this)).asV2()
    }

    /**
     * The old scope is cancelled before the new one is installed, so pending tasks (ping loop,
     * pulses) stop and later calls get a live scope.
     */
    internal fun disconnectAll() {
        cancelContext()
        val (cancel, scope) = TaskScope.child(TaskScope.create())
        executionContext = scope
        cancelContext = cancel
    }

    /**
     * Reads the battery (while Ready) and the signal every 10 s until context ends: the activity
     * keeps a connected device from counting as unseen, which the scanner allows for 20 s.
     */
    internal fun startPingLoop(context: TaskScope) {
        // The next round is scheduled only from done, so a rejected delay or failed
        // ReadyCheckAction ends the loop. The recursion goes through promise callbacks, not the
        // call stack.
        AndroidUtils.delay<Unit, DeviceError, Unit>(context, 10000L, Unit)
            .pipe(ReadyCheckAction(this, context))
            .done { device.gatt?.readRemoteRssi(); startPingLoop(context) }
    }

    override fun loadInfo(parentContext: TaskScope): Promise<Unit, DeviceError, Unit> {
        val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
        // Info can be read from a Locked device as well as a Ready one; any other state rejects at
        // once with NotConnected.
        if (state != DeviceState.Ready && state != DeviceState.Locked) {
            return deferred.reject(DeviceError.NotConnected)
        }

        val context = TaskScope.labeled(parentContext, "load device info")

        val manager = AndroidDeferredManager()
        // All four reads start together under one labelled child scope, and when combines them so
        // the handlers see all results or the first failure.
        val firmwarePromise = device.read(context, FIRMWARE_REVISION_CHARACTERISTIC)
        val hardwarePromise = device.read(context, HARDWARE_REVISION_CHARACTERISTIC)
        val softwarePromise = device.read(context, SOFTWARE_REVISION_CHARACTERISTIC)
        val batteryPromise = device.read(context, BATTERY_LEVEL_CHARACTERISTIC)

        return manager.`when`(firmwarePromise, hardwarePromise, softwarePromise, batteryPromise)
            .then(DeviceInfoDoneHandler(this), DeviceInfoFailHandler, DeviceInfoProgressHandler).asV2()
    }

    /**
     * The raw bytes pass first through BatteryReadStep, which yields a nullable Float, and then
     * through BatteryLevelStep.
     */
    internal fun readBattery(context: TaskScope) =
        device.read(context, BATTERY_LEVEL_CHARACTERISTIC)
            .then<Float?, DeviceError, Unit>(BatteryReadStep())
            .then<Unit, DeviceError, Unit>(BatteryLevelStep(this)).asV2()

    /**
     * The LED write happens first; BlinkDelayStep receives the remaining durations, the current on
     * flag and the same context.
     */
    internal fun blinkLed(context: TaskScope, durations: List<Number>, on: Boolean) =
        device.write(TaskScope.labeled(context, "blink led $on"), LED_CHARACTERISTIC, on)
            .then(BlinkDelayStep(this, durations, on, context))

    internal fun blink(context: TaskScope, durations: List<Long>): Promise<Unit, DeviceError, Unit> {
        val deferred = org.jdeferred.android.AndroidDeferredObject<Unit, DeviceError, Unit>()
        // The chain waits on readyPromise, and ResolveHandler runs through always on success and
        // failure alike, so the deferred handed to ReadyNotifier is settled either way.
        return readyPromise.asV1()
            .then(ReadyNotifier(this, deferred))
            .then(BlinkStartStep(this, context, durations))
            .always(ResolveHandler(deferred)).asV2()
    }

    internal fun updateState(newState: DeviceState) {
        if (newState != state) {
            state = newState
            // The listener must be set before the first real state change, or the !! throws.
            listener!!.onDeviceChanged(this)
        }
    }

    internal fun authorizeDevice(serialNumber: String, noteName: String?): Promise<Unit, DeviceError, Unit> {
        val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()

        val sharedPref = context.getSharedPreferences("nd", Context.MODE_PRIVATE)

        val bundleId = AppConfiguration.instance.sourceBundle
        val limit = ScanConfiguration.instance.limitScan

        // With a positive limit, authorization is a local counter in preferences: with a limit of
        // 3, calls 1 to 3 resolve and raise the count to 3, and the fourth call rejects with
        // UnauthorizedDevice.
        if (limit > 0) {
            val requestCount = sharedPref.getInt("ns", 0)

            if (requestCount < limit) {
                sharedPref.edit().putInt("ns", requestCount + 1).commit()
                deferred.resolve(Unit)
            } else {
                deferred.reject(DeviceError.UnauthorizedDevice)
            }
            return deferred.promise()
        } else if (!AppConfiguration.instance.production) {
            deferred.resolve(Unit)
            return deferred.promise()
        }

        val now = Date().time
        val key = "nix:$bundleId:$serialNumber"
        val lastAuth = sharedPref.getLong(key, 0)
        // The 100L keeps this in Long: 8,640,000,000 ms would overflow Int.
        val authQuota = 100L * 24 * 60 * 60 * 1000  // 100 Days

        // A stored time is valid for 100 days and must not lie in the future, so a clock set
        // backwards forces a new request.
        if (lastAuth + authQuota > now && lastAuth <= now) {
            deferred.resolve(Unit)
            return deferred.promise()
        }

        // The stale entry is removed before asking again, so a failed request leaves no stored
        // time behind.
        sharedPref.edit().remove(key).commit()

        // A missing package context or package info gives version code 0.
        val appVersion = context.applicationContext?.packageManager?.getPackageInfo(context.applicationContext?.packageName
            ?: "", 0)?.versionCode ?: 0
        val apiHost = "https://dashboard.service.example/api"
        val deviceName = noteName ?: ""

        // Bundle, serial, app version, device type code and note name are sent as query
        // parameters; a missing note is sent as an empty string.
        val url = Uri.parse("$apiHost/authorize-device").buildUpon()
            .appendQueryParameter("b", bundleId)
            .appendQueryParameter("s", serialNumber)
            .appendQueryParameter("v", appVersion.toString())
            .appendQueryParameter("t", type.code.toString())
            .appendQueryParameter("n", deviceName)
            .build()
            .toString()

        // The request's listeners settle a jdeferred 1 deferred
        val answer = org.jdeferred.android.AndroidDeferredObject<Unit, DeviceError, Unit>()
        // The response body is typed as Void; PutLongStep receives the preference key and the time
        // taken before the request, and ErrorClassifier settles answer on failure.
        val request = GsonRequest(
            Request.Method.GET, url, null, Void::class.java,
            PutLongStep(sharedPref, key, now, answer),
            ErrorClassifier(answer)
        )

        // The call returns at once; the caller waits on answer, which the queued request's
        // listeners settle.
        App.requestQueue.add(request)

        return answer.promise().asV2()
    }

    override fun connectWithTypes(context: TaskScope, illuminants: Set<Illuminant>): Promise<Observation, DeviceError, Unit> {
        // Unlike loadInfo, scanning requires Ready; a Locked device is rejected.
        if (state != DeviceState.Ready) {
            return AndroidDeferredObject<Observation, DeviceError, Unit>().reject(DeviceError.NotConnected).promise()
        }
        // An empty set is rejected the same way as an unsupported illuminant.
        if (illuminants.isEmpty()) {
            return AndroidDeferredObject<Observation, DeviceError, Unit>().reject(DeviceError.IlluminantNotSupported).promise()
        }

        // Every requested illuminant must be supported by this device type; the first one that is
        // not rejects the whole call.
        for (next in illuminants) {
            if (!type.supportedIlluminants.contains(next)) {
                return AndroidDeferredObject<Observation, DeviceError, Unit>().reject(DeviceError.IlluminantNotSupported).promise()
            }
        }

        // Created before the checks below, and handed to AlwaysCallback, which runs on both
        // success and failure.
        val scanLock = AndroidDeferredObject<Unit, DeviceError, Unit>()
        // A pending readyPromise means another operation still holds the device, so this scan is
        // refused rather than queued.
        if (readyPromise.isPending) {
            return AndroidDeferredObject<Observation, DeviceError, Unit>().reject(DeviceError.Unreachable).promise()
        }

        // A mutable slot shared by AmbientSubscribeAction, which fills it, and ResultUnwrapAction,
        // which reads it, carrying a promise between chain steps.
        val stepResult = Ref.ObjectRef<Promise<DoubleArray, DeviceError, Unit>?>()

        // Both reads start now, before the chain runs. The serial bytes become hex text; the note
        // read goes through device.optional, so its value may be null, and is decoded as US-ASCII.
        val taskSerialNumber = device.read(TaskScope.labeled(context, "read serial"), SERIAL_NUMBER_CHARACTERISTIC).asV2()
            .filter(DoneFilter<ByteArray, String> { decodeSerialNumber(it) })
        val taskNoteName = device.optional(device.read(TaskScope.labeled(context, "read note"), NOTE_CHARACTERISTIC)).asV2()
            .filter(DoneFilter<ByteArray?, String?> { it?.let { String(it, Charset.forName("US-ASCII")) } })

        // Set by SerialNumberAction and read later by NameSetAction and ColorListMapper.
        val noteName = Ref.ObjectRef<String?>()

        // Steps run strictly in this order; a rejection skips to ScanErrorHandler, and
        // AlwaysCallback receives scanLock whatever the outcome.
        return taskSerialNumber
            .pipe(SerialNumberAction(this, noteName, taskNoteName))
            .pipe(NameSetAction(this, noteName))
            .pipe(StatusAction(this))
            .pipe(AmbientSubscribeAction(this, scanLock, stepResult, context))
            .pipe(ResultUnwrapAction(this, stepResult))
            .pipe(AmbientLightAction(this, context, illuminants))
            .filter(ColorListMapper(this, noteName))
            .fail(ScanErrorHandler(this))
            .always(AlwaysCallback(scanLock))
    }

    internal fun scanSingle(
        context: TaskScope,
        illuminants: List<Illuminant>
    ): Promise<List<ColorProvider>, DeviceError, Unit> {
        // An empty list resolves with no colours rather than rejecting.
        if (illuminants.isEmpty()) {
            return AndroidDeferredObject<List<ColorProvider>, DeviceError, Unit>().resolve(emptyList()).promise()
        }

        // Only the first illuminant is measured at this level; the whole list is passed on to
        // DropFirstStep.
        val illuminant = illuminants.first()
        val group = if (illuminant == Illuminant.D50_2) ILLUMINANT_D50_INDEX else ILLUMINANT_D65_INDEX
        // Slots shared across the chain: calibration is handed to LedOnWriter and ColorReadStep,
        // and ledOn is set through InitReadStep and read by LedRecoveryHandler.
        val calibration = Ref.ObjectRef<List<DoubleArray>?>()
        val ledOn = Ref.BooleanRef()

        // All three calibration reads of the chosen group start at once.
        val calibrationReads = calibrationGroups[group].map {
            device.read(TaskScope.labeled(context, "read calib"), it)
        }

        // LedRecoveryHandler runs through always on both success and failure, with ledOn;
        // DropFirstStep follows and gets the full illuminant list.
        return AndroidDeferredManager().`when`(calibrationReads[0], calibrationReads[1], calibrationReads[2])
            .then(ParseCalibration, RejectWithError, PendingStep)
            .then(LedOnWriter(this, calibration, context))
            .then(LedSettleStep(context))
            .then(InitReadStep(this, ledOn, context))
            .then(ColorReadStep(this, context, ledOn, calibration, illuminant))
            .always(LedRecoveryHandler(this, ledOn))
            .then(DropFirstStep(this, context, illuminants)).asV2()
    }
}
