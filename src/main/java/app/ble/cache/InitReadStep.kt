package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.util.asV1
import kotlin.jvm.internal.Ref
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * Subscribes to the reading, then asks for one and goes on with that reading.
 */
class InitReadStep(
    val manager: NitroNixDevice,
        val ledOn: Ref.BooleanRef,
    val path: TaskScope
) : DonePipe<Unit, ByteArray, DeviceError, Unit> {

    override fun pipeDone(ignored: Unit?): Promise<ByteArray, DeviceError, Unit> {
        // Set before anything is queued, so LedRecoveryHandler sends LED off even if the steps
        // below fail.
        ledOn.element = true
        // The subscription starts before the request is written, but its result is passed on only
        // after the request write completes.
        val read = manager.device.receive(
            path,
            NitroNixDevice.READING_CHARACTERISTIC
        ).asV1()
        return manager.device.write(
                TaskScope.labeled(path, "init read"),
                NitroNixDevice.READ_REQUEST_CHARACTERISTIC, true)
            .then(ReadResultStep(this, read))
    }
}
