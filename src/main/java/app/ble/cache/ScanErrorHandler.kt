package app.ble.cache

import app.scan.device.DeviceError
import app.scan.device.DeviceState

class ScanErrorHandler<F>(private val device: ColorSensorDevice):
        g.a.l<DeviceError>
{
    override fun onFail(error: DeviceError)
    {
        device.logTag
        "Scan error: $error"

        // Only UnauthorizedDevice locks the device; other errors leave state unchanged.
        if (error == DeviceError.UnauthorizedDevice)
        {
            device.setStateFromBridge(DeviceState.Locked)
        }
    }
}
