/*
 * Simulates a colour-measuring Device without hardware. DemoDriver moves it from Disconnected to
 * Connecting, and a ConnectTask posted on handler moves it to Ready through finishConnect.
 * connectWithTypes then produces one Observation per scan: a random card of the first active
 * collection when simulated is set, otherwise a random RGB colour from a delayed ScanRunnable.
 * connectDeferred and scanDeferred hold the pending connect and scan, so repeated calls share one
 * result. Both are cleared when the operation finishes or when DemoDriver disconnects.
 */
package device.connection

import android.os.Handler
import android.os.Looper
import app.auth.TaskScope
import app.color.Illuminant
import app.color.Observation
import app.color.ObservationSource
import app.color.query.Card
import app.scan.device.Device
import app.scan.device.DeviceError
import app.scan.device.DeviceListener
import app.scan.device.DeviceState
import app.devices.ScanConfiguration
import app.devices.ScanFragment.Companion.loadActiveCollections
import app.util.asV2
import org.jdeferred2.android.AndroidDeferredObject
import org.jdeferred2.impl.DeferredObject
import org.jdeferred2.Deferred
import org.jdeferred2.Promise
import java.util.Date

class DemoDevice(private val identifier: String) : Device {
    override fun updateFrom(device: Device) {
    }

    override val type: ObservationSource get() {
        return ObservationSource.Demo
    }
    override val batteryLevel: Float? get() {
        // Reports a fixed 0.8 only when simulated is set; otherwise there is no battery level.
        return if (simulated) 0.8f else null
    }

    override val rssi: Float get() {
        return strength
    }

    var strength: Float = 0f
    override val properties: List<Pair<String, String>> get() {
        return listOf(Pair("Scan_Device_Type", type.localizedName),
                Pair("Scan_Device_State", currentState.label))
    }
    override val lastSeen: Date get() {
        // Always the current time.
        return Date()
    }
    fun getDeviceName(): String {
        return "TEST"
    }

    override val name: String get() {
        return identifier
    }


    private var currentState: DeviceState = DeviceState.Disconnected
    override val state: DeviceState get() {
        return currentState
    }
    fun setState(newState: DeviceState) {
        // The listener is notified only on a real change; setting the same state again is silent.
        if (newState != currentState) {
            currentState = newState
            stateListener?.onDeviceChanged(this)
        }
    }
    override fun loadInfo(context: TaskScope): Promise<Unit, DeviceError, Unit> {
        // There is nothing to load, so the promise resolves at once.
        val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
        deferred.resolve(Unit)
        return deferred
    }

    /**
     * Pending connect, set by DemoDriver.connect and settled by finishConnect or
     * DemoDriver.disconnect.
     */
    var connectDeferred: Deferred<Unit, DeviceError, Unit>? = null

    override fun connectWithTypes(context: TaskScope, illuminants: Set<Illuminant>): Promise<Observation, DeviceError, Unit> {
        val deferred = AndroidDeferredObject<Observation, DeviceError, Unit>()
        if (currentState != DeviceState.Ready) {
            deferred.reject(DeviceError.NotConnected)
        } else {
            // A scan already in progress is shared: a second caller gets the first caller's
            // deferred, with the first call's illuminants.
            if (scanDeferred != null) {
                return scanDeferred as DeferredObject<Observation, DeviceError, Unit>
            }
            scanDeferred = deferred
            if (simulated) {
                randomColor().done(ScanDoneCallback(this, deferred, illuminants))
            } else {
                // Posted to run 1000 ms later on the main looper, where ScanRunnable resolves the
                // scan and clears scanDeferred.
                handler.postDelayed(ScanRunnable(this, deferred, illuminants), 1000L)
            }
        }
        return deferred
    }

    var scanDeferred: Deferred<Observation, DeviceError, Unit>? = null

    var stateListener: DeviceListener? = null
    override fun addListener(listener: DeviceListener) {
        stateListener = listener
    }

    companion object {
        /**
         * Read once when the companion is initialised from ScanConfiguration.
         */
        private var simulated: Boolean = ScanConfiguration.instance.demoDeviceEnabled

        fun isSimulated(): Boolean {
            return simulated
        }

        fun randomColor(): Promise<Card, Unit, Unit> {
            // Takes the first active collection, loads its colours and picks one with
            // RandomColorPicker.
            return loadActiveCollections().first().loadColors().then<Card, Unit, Unit>(RandomColorPicker).asV2()
        }

        fun finishConnect(device: DemoDevice) {
            // Acts only while Connecting. If DemoDriver.disconnect ran before this delayed call,
            // the state is Disconnected and nothing happens.
            if (device.currentState == DeviceState.Connecting) {
                device.connectDeferred?.resolve(Unit)
                device.connectDeferred = null
                device.setState(DeviceState.Ready)
            }
        }

    }

    override fun markSeen() {

    }

    val handler = Handler(Looper.getMainLooper())
}
