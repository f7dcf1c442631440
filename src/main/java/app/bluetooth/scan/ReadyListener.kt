package app.bluetooth.scan

import app.scan.device.DeviceState
import g.a.DoneCallback

class ReadyListener<D>(private val scanner: SensorDevice) : DoneCallback<D> {
    override fun onDone(result: D?) {
        // Any resolved result, including null, moves the device to Ready.
        scanner.updateStateOf(DeviceState.Ready)
    }
}
