package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * Issues the initial read, then enables the data notification and goes on with that read.
 */
class InitReadStep(
    val manager: ColorSensorDevice,
        val busy: Ref.BooleanRef,
    val path: TaskScope
) : DonePipe<Unit, ByteArray, DeviceError, Unit> {

    override fun pipeDone(allowed: Unit?): Promise<ByteArray, DeviceError, Unit> {
        // Set before anything is queued, so LedRecoveryHandler sends LED off even if the steps
        // below fail.
        busy.element = true
        // The read starts before the notification is enabled, but its result is passed on only
        // after the notification write completes.
        val read = manager.bleDevice().readCharacteristic(
            path,
            ColorSensorDevice.COMMAND_CHARACTERISTIC
        )
        return manager.bleDevice().enqueueNotification(
                TaskScope.labeled(path, "init read"),
                ColorSensorDevice.DATA_CHARACTERISTIC, true)
            .then(ReadResultStep(this, read))
    }
}
