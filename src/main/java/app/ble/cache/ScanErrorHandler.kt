/*
 * Failure callback for scans: an UnauthorizedDevice error moves the device to Locked, and every
 * other error leaves its state alone.
 */
package app.ble.cache

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import org.jdeferred2.FailCallback

class ScanErrorHandler(private val device: NitroNixDevice):
        FailCallback<DeviceError>
{
    override fun onFail(error: DeviceError)
    {
        if (error == DeviceError.UnauthorizedDevice)
        {
            device.updateState(DeviceState.Locked)
        }
    }
}
