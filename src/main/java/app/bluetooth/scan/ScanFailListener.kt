/*
 * Handles a scan failure. Only UnauthorizedDevice changes anything, by locking the device; every
 * other error, including null, is ignored, unlike the connect failure path.
 */
package app.bluetooth.scan

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import org.jdeferred2.FailCallback

class ScanFailListener<F>(private val device: NixDevice) : FailCallback<F> {
    override fun onFail(result: F?) {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (result) {
            DeviceError.UnauthorizedDevice -> device.updateState(DeviceState.Locked)
        }
    }
}
