/*
 * Runs after a connect attempt settles. On rejection it clears the scanner's current device only
 * if that is still this very instance, leaving any other current device alone. It then runs the
 * callback and refreshes the scan state.
 */
package app.scan.device

import com.bratavan.scan.device.DeviceScanner
import org.jdeferred2.AlwaysCallback
import org.jdeferred2.Promise

class ConnectAlways(
    private val scanner: DeviceScanner,
    private val device: Device,
    private val callback: () -> Unit
) : AlwaysCallback<Unit, DeviceError> {
    override fun onAlways(
        state: Promise.State,
        resolved: Unit?,
        rejected: DeviceError?
    ) {
        if (state == Promise.State.REJECTED && scanner.currentDevice === device) {
            scanner.currentDevice = null
        }

        callback()

        scanner.refreshScanState()
    }
}
