/*
 * Driver for the single shared demo device. startScan reports demoDevice when simulation is on,
 * connect takes it through Connecting to Ready after a delay, and disconnect fails any pending
 * connect or scan. The connect deferred is kept on the device, so concurrent connect calls share
 * one result.
 */
package device.connection

import app.auth.TaskScope
import app.scan.device.Device
import app.scan.device.DeviceDriver
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import app.scan.device.TransportListener
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject
import org.jdeferred2.impl.DeferredObject

class DemoDriver : DeviceDriver {

    override fun findDevice(serialNumber: String): Device? {
        // Demo devices are never looked up by serial number.
        return null
    }

    override fun connect(context: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>? {
        if (device is DemoDevice) {
            var deferred: DeferredObject<Unit, DeviceError, Unit> = AndroidDeferredObject<Unit, DeviceError, Unit>()
            // Any state other than Disconnected, including Connecting, is rejected with
            // AlreadyConnected.
            if (device.state != DeviceState.Disconnected) {
                deferred.reject(DeviceError.AlreadyConnected)
            } else {
                // A connect deferred that is still stored on the device is returned instead of
                // starting a new connect.
                if (device.connectDeferred != null) {
                    deferred = device.connectDeferred as DeferredObject<Unit, DeviceError, Unit>
                } else {
                    device.connectDeferred = deferred
                    device.setState(DeviceState.Connecting)
                    // ConnectTask calls finishConnect after 1000 ms, which resolves this deferred
                    // and sets Ready.
                    device.handler.postDelayed(ConnectTask(device), 1000L)
                }
            }
            return deferred
        }
        return null
    }

    override fun stopScan() {

    }

    override fun addListener(listener: TransportListener) {
        this.listener = listener
    }
    override fun disconnect(context: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>? {
        if (device is DemoDevice) {

            val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
            if (device.state == DeviceState.Disconnected) {
                deferred.resolve(Unit)
            } else {
                // The pending scan and connect fail with Unreachable before the state drops to
                // Disconnected.
                device.scanDeferred?.reject(DeviceError.Unreachable)
                device.scanDeferred = null

                device.connectDeferred?.reject(DeviceError.Unreachable)
                device.connectDeferred = null
                device.setState(DeviceState.Disconnected)

                // setState has already notified the listener of this change, so the listener hears
                // about the disconnect twice.
                device.stateListener?.onDeviceChanged(device)
                deferred.resolve(Unit)
            }
            return deferred
        }
        return null
    }
    override fun startScan() {
        // No real scan takes place; the one shared demo device is reported on each call while
        // simulated.
        if (DemoDevice.isSimulated()) {
            listener?.onDeviceFound(this, demoDevice)
        }
    }

    private var listener: TransportListener? = null

    companion object {
        val demoAddress = "00:00:00:00:00"
        /**
         * One shared instance, so its state and pending deferreds carry over between calls.
         */
        val demoDevice = DemoDevice(demoAddress)
    }


}
