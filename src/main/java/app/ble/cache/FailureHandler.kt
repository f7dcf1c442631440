package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.FailCallback

internal class FailureHandler(private val client: HardwareDevice) : FailCallback<DeviceError> {

    /**
     * Any failure in the chain disconnects, whatever the error.
     */
    override fun onFail(error: DeviceError) {
        client.disconnect()
    }
}
