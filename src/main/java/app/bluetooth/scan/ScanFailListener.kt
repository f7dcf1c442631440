package app.bluetooth.scan

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import org.jdeferred2.FailCallback

class ScanFailListener<F>(private val scanner: NixDevice) : FailCallback<F> {
    override fun onFail(result: F?) {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (result) {
            DeviceError.UnauthorizedDevice -> scanner.updateState(DeviceState.Locked)
        }
    }
}
