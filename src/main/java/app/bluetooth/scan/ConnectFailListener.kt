package app.bluetooth.scan

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import g.a.FailCallback

class ConnectFailListener<F>(private val scanner: SensorDevice) : FailCallback<F> {
    override fun onFail(result: F?) {
        when (result) {
            // Unauthorized only marks the device Locked; every other failure, including null,
            // disconnects.
            DeviceError.UnauthorizedDevice -> scanner.updateStateOf(DeviceState.Locked)
            else -> scanner.disconnect()
        }
    }
}
