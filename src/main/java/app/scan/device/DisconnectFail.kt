/*
 * Failure callback for a disconnect promise; it takes no action, so listeners are not notified.
 */
package app.scan.device

import com.bratavan.scan.device.DeviceScanner
import org.jdeferred2.FailCallback

class DisconnectFail(private val scanner: DeviceScanner, private val device: Device) : FailCallback<DeviceError> {
    override fun onFail(result: DeviceError?) {
    }
}
