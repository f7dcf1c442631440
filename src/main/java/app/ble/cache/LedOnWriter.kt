package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * Keeps the received list in [holder] and turns the LED on for the read.
 */
class LedOnWriter(
    val manager: ColorSensorDevice,
    val holder: Ref.ObjectRef<List<Double>?>,
    val path: TaskScope
) :
    DonePipe<List<Double>, Unit, DeviceError, Unit> {

    override fun pipeDone(offsets: List<Double>?): Promise<Unit, DeviceError, Unit> {
        // The offsets are stored before the LED write so that ColorReadStep can calibrate with
        // them later.
        holder.element = offsets
        // The pipeline waits on this LED write.
        return manager.bleDevice().enqueueNotification(
            TaskScope.labeled(path, "led on for read"),
            ColorSensorDevice.LED_CHARACTERISTIC,
            true
        )
    }

}
