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
import app.color.scan.device.DeviceListener
import app.scan.device.DeviceState
import app.color.scan.loadActiveCollections
import g.a.a.e_2
import g.a.b.m
import g.a.d_2
import g.a.r
import java.util.Date

/**
 * Device reporting ObservationSource.Demo, whose connect and scan steps are driven by DemoDriver
 * and tasks posted to the main looper.
 */
class DemoDevice(private val identifier: String) : Device {
    override fun registerDevice(device: Device) {
    }

    override fun getType(): ObservationSource {
        return ObservationSource.Demo
    }
    override fun getAverageRssi(): Float? {
        return if (simulated) 0.8f else null
    }

    override fun getRssi(): Float {
        return strength
    }

    var strength: Float = 0f
    override fun getProperties(): List<Pair<String, String>> {
        return listOf(Pair("Scan_Device_Type", getType().localizedName),
                Pair("Scan_Device_State", state_var.label))
    }
    override fun getLastSeen(): Date {
        // Returns a new Date on every call, so the value is always the call time.
        return Date()
    }
    fun getDeviceName(): String {
        return "TEST"
    }

    override fun getName(): String {
        return identifier
    }


    private var state_var: DeviceState = DeviceState.Disconnected
    override fun getState(): DeviceState {
        return state_var
    }
    /**
     * The listener fires only on an actual change, so setting the same state again is silent.
     */
    fun setState(newState: DeviceState) {
        if (newState != state_var) {
            state_var = newState
            stateListener?.onStateChanged(this)
        }
    }
    override fun connect(context: TaskScope): r<Unit, DeviceError, Unit> {
        val deferred = e_2<Unit, DeviceError, Unit>()
        deferred.c(Unit)
        deferred.c()
        return deferred
    }

    var connectDeferred: d_2<Unit, DeviceError, Unit>? = null

    /**
     * Scans are allowed only from Ready; otherwise the returned deferred gets NotConnected. A scan
     * already in flight is returned as is, so concurrent callers share one result and their
     * illuminants are not used.
     */
    override fun connectWithTypes(context: TaskScope, illuminants: Set<Illuminant>): r<Observation, DeviceError, Unit> {
        val deferred = e_2<Observation, DeviceError, Unit>()
        if (state_var != DeviceState.Ready) {
            deferred.b(DeviceError.NotConnected)
        } else {
            if (scanDeferred != null) {
                return scanDeferred as m<Observation, DeviceError, Unit>
            }
            // The slot is set before the scan starts because ScanDoneCallback and ScanRunnable
            // reset it to null when they finish.
            scanDeferred = deferred
            // The simulated path picks a card from the first active collection; the other path
            // posts a sampled color after 1000 ms.
            if (simulated) {
                (randomColor() as g.a.b.i<Card, Unit, Unit>).a(ScanDoneCallback<Card>(this, deferred, illuminants))
            } else {
                handler.postDelayed(ScanRunnable(this, deferred, illuminants), 1000L)
            }
        }
        return deferred
    }

    var scanDeferred: d_2<Observation, DeviceError, Unit>? = null

    var stateListener: DeviceListener? = null
    override fun setListener(listener: DeviceListener?) {
        stateListener = listener
    }

    companion object {
        private var simulated: Boolean = false

        fun isSimulated(): Boolean {
            return simulated
        }

        fun randomColor(): r<Card, Unit, Unit> {
            // first() throws if there are no active collections, and RandomColorPicker throws if
            // that collection has no colors.
            return (loadActiveCollections().first().allColors() as g.a.b.i<List<Card>, Unit, Unit>).a(RandomColorPicker)
        }

        fun finishConnect(device: DemoDevice) {
            // The guard makes a stale ConnectTask, for example one arriving after disconnect, do
            // nothing.
            if (device.state_var == DeviceState.Connecting) {
                (device.connectDeferred as m<Unit, DeviceError, Unit>?)?.c(Unit)
                // The slot is cleared before the state change, so listeners notified of Ready see
                // no pending connect.
                device.connectDeferred = null
                device.setState(DeviceState.Ready)
            }
        }

        fun setScanDeferred(device: DemoDevice, deferred: d_2<Observation, DeviceError, Unit>?) {
            device.scanDeferred = deferred
        }

    }

    override fun disconnect() {

    }

    /**
     * This handler uses the main looper, so every posted connect and scan task runs on the main
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
}
