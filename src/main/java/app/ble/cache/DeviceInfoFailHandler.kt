/*
 * Turns the combined reads' failure into the DeviceError of the read that failed. The cast throws
 * if the rejection is not one.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.FailFilter
import org.jdeferred.multiple.OneReject

/**
 * Passes on the error of the device-information read that failed.
 */
internal object DeviceInfoFailHandler : FailFilter<OneReject, DeviceError> {

    override fun filterFail(data: OneReject): DeviceError = data.reject as DeviceError
}
