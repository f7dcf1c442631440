package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * Keeps the received list in [calibration] and turns the LED on for the read.
 */
class LedOnWriter(
    val manager: NitroNixDevice,
    val calibration: Ref.ObjectRef<List<DoubleArray>?>,
    val path: TaskScope
) :
    DonePipe<List<DoubleArray>, Unit, DeviceError, Unit> {

    override fun pipeDone(offsets: List<DoubleArray>?): Promise<Unit, DeviceError, Unit> {
        // The offsets are stored before the LED write so that ColorReadStep can calibrate with
        // them later.
        calibration.element = offsets
        // The pipeline waits on this LED write.
        return manager.device.write(
            TaskScope.labeled(path, "led on for read"),
            NitroNixDevice.LED_CHARACTERISTIC,
            true
        )
    }

}
