package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.FailCallback

internal class FailureHandler(private val client: NitroNixDevice) : FailCallback<DeviceError> {

    /**
     * Any failure in the chain closes the link, whatever the error.
     */
    override fun onFail(error: DeviceError) {
        client.close()
    }
}
