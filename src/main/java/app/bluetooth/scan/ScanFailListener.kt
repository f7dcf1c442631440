package app.bluetooth.scan

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import g.a.FailCallback

class ScanFailListener<F>(private val scanner: SensorDevice) : FailCallback<F> {
    override fun onFail(result: F?) {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (result) {
            DeviceError.UnauthorizedDevice -> scanner.updateStateOf(DeviceState.Locked)
        }
    }
}
