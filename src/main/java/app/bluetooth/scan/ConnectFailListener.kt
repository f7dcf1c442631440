package app.bluetooth.scan

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import org.jdeferred2.FailCallback

class ConnectFailListener<F>(private val device: NixDevice) : FailCallback<F> {
    override fun onFail(result: F?) {
        when (result) {
            // Unauthorized only marks the device Locked; every other failure, including null,
            // marks it seen.
            DeviceError.UnauthorizedDevice -> device.updateState(DeviceState.Locked)
            else -> device.markSeen()
        }
    }
}
