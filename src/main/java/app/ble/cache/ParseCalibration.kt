/*
 * Turns the combined results of several calibration reads into decoded arrays, kept in result
 * order, for the next step of a promise chain.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject
import org.jdeferred.multiple.MultipleResults

internal object ParseCalibration : DonePipe<MultipleResults, List<DoubleArray>, DeviceError, Unit> {

    override fun pipeDone(calibRaw: MultipleResults): Promise<List<DoubleArray>, DeviceError, Unit> {
        val calibrations = calibRaw.map { NitroNixDevice.decodeCalibration(it.result as ByteArray) }

        // One undecodable entry fails the whole batch with ProtocolError. With three reads where
        // the second decodes to null, the chain rejects rather than returning two arrays.
        if (calibrations.any { it == null }) {
            val error = AndroidDeferredObject<List<DoubleArray>, DeviceError, Unit>()
            error.reject(DeviceError.ProtocolError)

            return error
        }

        val result = AndroidDeferredObject<List<DoubleArray>, DeviceError, Unit>()
        result.resolve(calibrations.map { it!! })

        return result
    }
}
