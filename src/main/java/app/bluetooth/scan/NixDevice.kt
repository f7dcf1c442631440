/*
 * Wraps one scanned Bluetooth device as a Device and receives native IDevice callbacks. A scan
 * request passes through connectWithTypes: it checks state and illuminants, gets activation from a
 * use counter, a non-production bypass, a cached authorization or a network request, then pipes
 * into the scan chain. scanWithIlluminants stores a pending promise in scanDeferred, which onError
 * and the timeout listener can reject. close and updateState drive the lifecycle, and the listener
 * must be set before any state change.
 */
package app.bluetooth.scan

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.net.Uri
import app.auth.App
import app.auth.AppConfiguration
import app.auth.GsonRequest
import app.auth.TaskScope
import app.sensor.ble.ColorCalibration
import app.color.Illuminant
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.devices.ScanConfiguration
import app.scan.device.Device
import app.scan.device.DeviceError
import app.scan.device.DeviceListener
import app.scan.device.DeviceState
import app.sensor.ble.IDevice
import app.sensor.ble.StringResources
import app.util.asV2
import com.android.volley.Request
import common.util.Utils
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject
import java.util.Date
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round

class NixDevice(
    private val context: Context,
    internal val device: BluetoothDevice,
    override val type: ObservationSource,
    private var rawRssi: Int
) : Device, IDevice {
    /**
     * Stays null until a connection is set up elsewhere; methods that dereference it with !!
     * require state Ready.
     */
    @JvmField var nativeDevice: app.sensor.ble.NixDevice? = null
    @JvmField var listener: DeviceListener? = null
    @JvmField var activationDeferred: DeferredObject<Unit, DeviceError, Unit>? = null
    /**
     * Holds the only in-flight scan, so a new scan replaces the earlier pending promise.
     */
    @JvmField var scanDeferred: DeferredObject<List<ColorCalibration>, DeviceError, Unit>? = null
    @JvmField var connectDeferred: DeferredObject<Unit, DeviceError, Unit>? = null
    /**
     * The stored function ends the current task scope, and close swaps in a new one after calling
     * it.
     */
    private var pending: () -> Unit = TaskScope.child(TaskScope.create()).first

    override var state: DeviceState = DeviceState.Disconnected
        private set

    // Estimated signal quality from the RSSI; -1 when no RSSI is known
    override val rssi: Float
        get() = rawRssi.let {
            // A raw RSSI of 0 means no reading, and is reported as -1. Below -70 dB the result
            // grows quickly: -35 gives x=0.5 and about 0.001, -70 gives about 1.011, and -84 gives
            // x=1.2 and about 3.78.
            if (it == 0) {
                -1f
            } else {
                val x = it.toDouble() / -70.toDouble()

                (if (x < 1) max(0.0, x.pow(10)) else (0.111 + 0.89976 * x.pow(7.7095))).toFloat()
            }
        }

    override var lastSeen: Date = Date()
        private set

    /**
     * The hardware address is the identity used by equals and hashCode, so repeated sightings of
     * one device compare equal.
     */
    override val name: String = device.address

    override fun markSeen() {
        lastSeen = Date()
    }

    override val properties: List<Pair<String, String>>
        get() {
            // round returns a Float, so a battery level of 0.85 shows as "85.0%".
            val battery = batteryLevel?.let { "${round(it * 100)}%" }
            return listOf(
                Pair("Scan_Device_Type", type.localizedName),
                Pair("Scan_Device_State", state.label),
                Pair("Scan_Device_Serial_Number", nativeDevice?.serialNumber),
                Pair(
                    "Scan_Device_Allocation_ID",
                    nativeDevice?.label?.let { allocationPattern.find(it)?.value }
                ),
                Pair("Scan_Device_Battery", battery),
                Pair("Scan_Device_Signal_Strength", "${rawRssi} dB"),
                Pair("Scan_Device_Driver", context.getString(StringResources.version)),
                Pair("Scan_Device_Firmware_Revision", nativeDevice?.firmwareRevision),
                Pair("Scan_Device_Hardware_Revision", nativeDevice?.hardwareRevision),
                Pair("Scan_Device_Software_Revision", nativeDevice?.softwareRevision)
            ).mapNotNull { prop -> (prop.second ?: return@mapNotNull null)?.let { Pair(prop.first!!, it) } }
        }

    override fun equals(other: Any?) = other is NixDevice && other.name == name

    override fun hashCode() = name.hashCode()

    override fun loadInfo(ectx: TaskScope): Promise<Unit, DeviceError, Unit> =
        DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)

    override fun connectWithTypes(
        ectx: TaskScope,
        illuminants: Set<Illuminant>
    ): Promise<Observation, DeviceError, Unit> {
        // Checks run cheapest first, and each failure returns an already rejected promise without
        // touching preferences or the network.
        if (state !== DeviceState.Ready) {
            return DeferredObject<Observation, DeviceError, Unit>().reject(DeviceError.NotConnected).promise()
        }

        if (illuminants.isEmpty()) {
            return DeferredObject<Observation, DeviceError, Unit>().reject(DeviceError.IlluminantNotSupported).promise()
        }

        // Every requested illuminant must be supported. A single unsupported one rejects the whole
        // request.
        illuminants.forEach {
            if (!type.supportedIlluminants.contains(it)) {
                return DeferredObject<Observation, DeviceError, Unit>().reject(DeviceError.IlluminantNotSupported).promise()
            }
        }

        val nd = nativeDevice!!
        val serialNumber = nd.serialNumber
        val label = nd.label
        val activation = DeferredObject<Unit, DeviceError, Unit>()

        val prefs = context.getSharedPreferences("nd", Context.MODE_PRIVATE)

        val sourceBundle = AppConfiguration.instance.sourceBundle

        val limitScan = ScanConfiguration.instance.limitScan

        // The order of these branches matters. A positive scan limit overrides both the
        // non-production bypass and the server authorization.
        when {
            limitScan > 0 -> {
                // Counts scans across runs. With limitScan 3, stored counts 0, 1 and 2 are allowed
                // and bumped, and from 3 on the request is rejected with UnauthorizedDevice.
                val current = prefs.getInt("ns", 0)

                if (current < limitScan) {
                    prefs.edit().putInt("ns", current + 1).commit()
                    activation.resolve(Unit)
                } else {
                    activation.reject(DeviceError.UnauthorizedDevice)
                }
            }

            !AppConfiguration.instance.production -> {
                activation.resolve(Unit)
            }

            else -> {
                val now = Date().time
                val key = "nix:${sourceBundle}:${serialNumber}"
                // The window is 100*24*3600*1000 ms, which is 8,640,000,000 ms. A missing key
                // reads as 0, which lies outside it. A stored time later than now fails the second
                // check, so a clock moved backwards forces a new authorization.
                val lastAuthorization = prefs.getLong(key, 0L)

                // A stored authorization stays valid for 100 days
                if (lastAuthorization + 100 * 24 * 3600 * 1000L > now &&
                    lastAuthorization <= now) {
                    activation.resolve(Unit)
                } else {
                    // The stale entry is removed before the request, so a failed request leaves no
                    // old authorization behind.
                    prefs.edit().remove(key).commit()

                    val packageInfo = context.applicationContext?.packageManager?.getPackageInfo(
                        context.applicationContext?.packageName ?: "",
                        0
                    )

                    val url = Uri.parse(
                        "https://dashboard.example/api/authorize-device"
                    ).buildUpon()
                        .appendQueryParameter("b", sourceBundle)
                        .appendQueryParameter("s", serialNumber)
                        .appendQueryParameter("v", (packageInfo?.versionCode ?: 0).toString())
                        .appendQueryParameter("t", type.code.toString())
                        .appendQueryParameter("n", label ?: "")
                        .build().toString()

                    // SaveLongCallback receives the current time, so a successful response stores
                    // when the authorization was requested. AuthErrorHandler receives the same
                    // activation promise, so a failure rejects it.
                    App.requestQueue.add(
                        GsonRequest<Void>(
                            Request.Method.GET,
                            url,
                            null,
                            Void::class.java,
                            // Save authorization
                            SaveLongCallback<Void>(prefs, key, now, activation),
                            AuthErrorHandler(activation)
                        )
                    )
                }
            }
        }

        // The scan steps run only after activation resolves. Any rejection, whether from
        // activation or from the scan, flows on to ScanFailListener.
        return activation
            .pipe(ScanStartAction(this, ectx, illuminants))
            .filter(ScanResultMapper<List<LabColor>, Observation>(this, serialNumber))
            .fail(ScanFailListener(this))
    }

    fun close(): Promise<Unit, DeviceError, Unit> {
        // Closing an already disconnected device is a no-op that resolves at once.
        if (state == DeviceState.Disconnected) {
            return DeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
        }

        // Cancel what is still running and start with a fresh scope
        pending()
        pending = TaskScope.child(TaskScope.create()).first

        val deferred = DeferredObject<Unit, DeviceError, Unit>()
        // Nothing in this method resolves the returned promise. It settles only through
        // connectDeferred once the disconnect is reported.
        connectDeferred = deferred
        nativeDevice?.disconnect()

        return deferred
    }

    fun updateState(value: DeviceState) {
        // The listener is notified only on a real change, so setting the same state twice is
        // silent.
        if (value != state) {
            state = value

            listener!!.onDeviceChanged(this)
        }
    }

    fun scanWithIlluminants(
        taskScope: TaskScope,
        illuminants: Set<Illuminant>,
        invalidateCache: Boolean
    ): Promise<List<LabColor>, DeviceError, Unit> {
        // An empty set resolves to an empty list without sending anything to the device.
        if (illuminants.isEmpty()) {
            return DeferredObject<List<LabColor>, DeviceError, Unit>().resolve(
                emptyList()
            ).promise()
        }

        val deferred = DeferredObject<
                List<ColorCalibration>,
                DeviceError,
                Unit>()
        // scanDeferred is assigned before the scan starts, so an onError call arriving during the
        // start already has a promise to reject.
        scanDeferred = deferred

        try {
            // A single illuminant picks a scan mode from whether it is D50_2. Two or more run the
            // full scan.
            if (illuminants.size < 2) {
                nativeDevice!!.startScanMode(
                    if (illuminants.first() === Illuminant.D50_2) 1 else 2,
                    invalidateCache
                )
            } else {
                nativeDevice!!.startScan(invalidateCache)
            }
        } catch (t: Throwable) {
            // If the start throws, the pending promise is dropped and the device is closed, so
            // later callbacks cannot settle it. The caller gets ProtocolError.
            this.scanDeferred = null

            close()
            return DeferredObject<List<LabColor>, DeviceError, Unit>()
                .reject(DeviceError.ProtocolError).promise()
        }

        // When the task scope finishes, ScanTimeoutListener receives this scan's promise, which
        // bounds how long it can stay pending.
        taskScope.done.asV2().done(ScanTimeoutListener(this, deferred))

        return deferred.filter(ColorMapper)
    }

    override fun addListener(listener: DeviceListener) {
        this.listener = listener
    }

    /**
     * A native reading of 0 counts as unknown and gives null. Otherwise the percent becomes a
     * fraction, so 85 becomes 0.85.
     */
    override val batteryLevel: Float?
        get() = nativeDevice?.batteryLevel?.takeUnless { it == 0 }?.div(100f)

    override fun updateFrom(device: Device) {
        // The other device must also be a NixDevice, or the cast throws. Only signal and last-seen
        // time are copied over.
        rawRssi = (device as NixDevice).rawRssi
        lastSeen = device.lastSeen

        listener?.onDeviceChanged(this)
    }

    override fun onBluetoothError(code: Int, errorMessage: String) {
    }

    override fun onError(code: Int, message: String) {
        // Only codes 2, 3 and 4 reject a pending scan. Other codes, or a call with no scan
        // pending, are ignored.
        when (code) {
            2 -> scanDeferred?.let { Utils.reject(it, DeviceError.AmbientLight) }
            3 -> scanDeferred?.let { Utils.reject(it, DeviceError.NotSupported) }
            4 -> scanDeferred?.let { Utils.reject(it, DeviceError.ProtocolError) }
        }
    }

    private companion object {
        /**
         * Matches a C followed by four uppercase hex digits anywhere in the device label.
         */
        private val allocationPattern = Regex("C[0-9A-F]{4}")
    }
}
