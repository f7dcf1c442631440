package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * Passes on the pending read [result] once the previous step is done.
 */
class ReadResultStep(
    val owner: InitReadStep,
    val result: Promise<ByteArray, DeviceError, Unit>
) : DonePipe<Unit, ByteArray, DeviceError, Unit> {

    override fun pipeDone(ignored: Unit?): Promise<ByteArray, DeviceError, Unit> {
        // The read was started earlier; this only holds back its result until the previous step is
        // done.
        return result
    }

}
