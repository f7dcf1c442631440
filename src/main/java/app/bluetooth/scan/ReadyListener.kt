/*
 * Marks the device Ready whenever the promise it is attached to resolves, ignoring the result.
 */
package app.bluetooth.scan

import app.scan.device.DeviceState
import org.jdeferred2.DoneCallback

class ReadyListener<D>(private val device: NixDevice) : DoneCallback<D> {
    override fun onDone(result: D?) {
        device.updateState(DeviceState.Ready)
    }
}
