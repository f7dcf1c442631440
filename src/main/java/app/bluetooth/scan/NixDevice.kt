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
import app.color.Observation
import app.color.ObservationSource
import app.devices.ScanConfig
import app.scan.device.Device
import app.scan.device.DeviceError
import app.scan.device.DeviceListener
import app.scan.device.DeviceState
import app.sensor.ble.SensorDevice
import app.sensor.ble.SensorMeasurement
import app.sensor.ble.StringResources
import com.android.volley.Request
import com.android.volley.Response
import common.util.Utils
import g.a.a.e_2
import g.a.r
import java.net.HttpURLConnection
import java.util.Date
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.round

class NixDevice(
    private val context: Context,
    private val device: BluetoothDevice,
    private val type: ObservationSource,
    private var rssi: Int
) : Device, SensorDevice {
    internal var nativeDevice: app.sensor.ble.NixDevice? = null
    private var listener: DeviceListener? = null
    internal var activationDeferred: e_2<Unit, DeviceError, Unit>? = null
    internal var scanDeferred: e_2<List<SensorMeasurement>, DeviceError, Unit>? = null
    private var connectDeferred: e_2<Unit, DeviceError, Unit>? = null
    private var pending: () -> Unit = TaskScope.child(TaskScope.create()).first
    internal val logTag = "NixDevice/${device.address}/${System.identityHashCode(this)}"

    override var state: DeviceState = DeviceState.Disconnected
        private set

    // Estimated signal quality from the RSSI; -1 when no RSSI is known
    override val signalQuality: Float
        get() = rssi.let {
            if (it == 0) {
                -1f
            } else {
                val x = it.toDouble() / -70.toDouble()

                (if (x < 1) max(0.0, x.pow(10)) else (0.111 + 0.89976 * x.pow(7.7095))).toFloat()
            }
        }

    private var lastSeen: Date = Date()

    override val address: String = device.address

    override fun disconnect() {
        lastSeen = Date()
    }

    override val properties: List<Pair<String, String>>
        get() {
            val battery = averageRssi()?.let { "${round(it * 100)}%" }
            return listOf(
                Pair("Scan_Device_Type", type.localizedName),
                Pair("Scan_Device_State", state.label),
                Pair("Scan_Device_Serial_Number", nativeDevice?.serialNumber),
                Pair(
                    "Scan_Device_Allocation_ID",
                    nativeDevice?.label?.let { allocationPattern.find(it)?.value }
                ),
                Pair("Scan_Device_Battery", battery),
                Pair("Scan_Device_Signal_Strength", "${rssi} dB"),
                Pair("Scan_Device_Driver", context.getString(StringResources.version)),
                Pair("Scan_Device_Firmware_Revision", nativeDevice?.firmwareRevision),
                Pair("Scan_Device_Hardware_Revision", nativeDevice?.hardwareRevision),
                Pair("Scan_Device_Software_Revision", nativeDevice?.softwareRevision)
            ).mapNotNull { prop -> (prop.second ?: return@mapNotNull null)?.let { Pair(prop.first!!, it) } }
        }

    override fun equals(other: Any?) = other is NixDevice && other.address == address

    override fun connect(ectx: TaskScope): r<Unit, DeviceError, Unit> =
        e_2<Unit, DeviceError, Unit>().c(Unit)

    override fun connectWithTypes(
        ectx: TaskScope,
        illuminants: Set<Illuminant>
    ): r<Observation, DeviceError, Unit> {
        if (state !== DeviceState.Ready) {
            return e_2<Observation, DeviceError, Unit>().b(DeviceError.NotConnected).c()
        }

        if (illuminants.isEmpty()) {
            return e_2<Observation, DeviceError, Unit>().b(DeviceError.IlluminantNotSupported).c()
        }

        illuminants.forEach {
            if (!type.supportedIlluminants.contains(it)) {
                return e_2<Observation, DeviceError, Unit>().b(DeviceError.IlluminantNotSupported).c()
            }
        }

        val nd = nativeDevice!!
        val serialNumber = nd.serialNumber
        val label = nd.label
        val activation = e_2<Unit, DeviceError, Unit>()

        val prefs = context.getSharedPreferences("nd", Context.MODE_PRIVATE)

        val sourceBundle = AppConfiguration.instance.sourceBundle

        val limitScan = ScanConfig.instance().getLimitScan()

        when {
            limitScan > 0 -> {
                val current = prefs.getInt("ns", 0)

                if (current < limitScan) {
                    prefs.edit().putInt("ns", current + 1).commit()
                    activation.c(Unit)
                } else {
                    activation.b(DeviceError.UnauthorizedDevice)
                }
            }

            !AppConfiguration.instance.production -> {
                activation.c(Unit)
            }

            else -> {
                val now = Date().time
                val key = "nix:${sourceBundle}:${serialNumber}"
                val lastAuthorization = prefs.getLong(key, 0L)

                // A stored authorization stays valid for 100 days
                if (lastAuthorization + 100 * 24 * 3600 * 1000L > now &&
                    lastAuthorization <= now) {
                    activation.c(Unit)
                } else {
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
                        .appendQueryParameter("t", type.id.toString())
                        .appendQueryParameter("n", label ?: "")
                        .build().toString()

                    App.requestQueue.add(
                        GsonRequest<Void>(
                            Request.Method.GET,
                            url,
                            null,
                            Void::class.java,
                            Response.Listener<Void> {
                                // Save authorization

                                prefs.edit().putLong(key, now).commit()

                                activation.c(Unit)
                            },
                            { error: GsonRequest.ApiError ->
                                if (error.error.networkResponse?.statusCode != HttpURLConnection.HTTP_FORBIDDEN) {
                                    activation.c(Unit)
                                } else {
                                    activation.b(DeviceError.UnauthorizedDevice)
                                }
                            }
                        )
                    )
                }
            }
        }

        return activation
            .a(UnitHandler(this, ectx, illuminants))
            .a(OtherUnitHandler(this, serialNumber))
            .a(AnyObservationHandler(this))
    }

    fun disconnect2(): r<Unit, DeviceError, Unit> {
        if (state == DeviceState.Disconnected) {
            return e_2<Unit, DeviceError, Unit>().c(Unit)
        }

        // Cancel what is still running and start with a fresh scope
        pending()
        pending = TaskScope.child(TaskScope.create()).first

        val d = e_2<Unit, DeviceError, Unit>()
        connectDeferred = d
        nativeDevice?.disconnect()

        return d
    }

    fun updateState(value: DeviceState) {
        if (value != state) {
            state = value

            listener!!.onDeviceChanged(this)
        }
    }

    fun scanWithIlluminants(
        taskScope: TaskScope,
        illuminants: Set<Illuminant>,
        invalidateCache: Boolean
    ): r<List<ColorCalibration>, DeviceError, Unit> {
        if (illuminants.isEmpty()) {
            return e_2<List<ColorCalibration>, DeviceError, Unit>().c(
                emptyList()
            ).c()
        }

        val deferred = e_2<
                List<SensorMeasurement>,
                DeviceError,
                Unit>()
        scanDeferred = deferred

        try {
            if (illuminants.size < 2) {
                nativeDevice!!.startScanMode(
                    if (illuminants.first() === Illuminant.D50_2) 1 else 2,
                    includeSpot = invalidateCache
                )
            } else {
                nativeDevice!!.startScan(invalidateCache)
            }
        } catch (t: Throwable) {
            this.scanDeferred = null

            disconnect2()
            return e_2<List<ColorCalibration>, DeviceError, Unit>()
                .b(DeviceError.ProtocolError).c()
        }

        taskScope.done.done(ScanHandler(this, deferred, taskScope))

        return deferred.a(MeasurementFilter)
    }

    override fun addDeviceListener(listener: DeviceListener?) {
        this.listener = listener
    }

    override fun averageRssi(): Float? {
        return nativeDevice?.batteryLevel?.takeUnless { it == 0 }?.div(100f)
    }

    override fun merge(device: Device) {
        rssi = (device as NixDevice).rssi
        lastSeen = device.lastSeen

        listener?.onDeviceChanged(this)
    }

    override fun lastSeen(): Date? = lastSeen

    override fun onBluetoothError(code: Int, errorMessage: String) {
        val message = "Bluetooth error $code: $errorMessage"
    }

    override fun onError(code: Int, message: String) {
        when (code) {
            2 -> scanDeferred?.let { Utils.reject(it, DeviceError.AmbientLight) }
            3 -> scanDeferred?.let { Utils.reject(it, DeviceError.NotSupported) }
            4 -> scanDeferred?.let { Utils.reject(it, DeviceError.ProtocolError) }
        }
    }

    override fun getType(): ObservationSource {
        return type
    }

    private companion object {
        private val allocationPattern = Regex("C[0-9A-F]{4}")
    }
}
