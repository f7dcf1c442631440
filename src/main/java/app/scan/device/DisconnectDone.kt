/*
 * On a successful disconnect, tells every scanner listener that this device disconnected,
 * mirroring ConnectedCallback for connects.
 */
package app.scan.device

import com.bratavan.scan.device.DeviceScanner
import org.jdeferred2.DoneCallback

class DisconnectDone(private val scanner: DeviceScanner, private val device: Device) : DoneCallback<Unit> {
    override fun onDone(result: Unit?) {
        for (listener in scanner.listeners) {
            listener.onDeviceDisconnected(device)
        }
    }
}
