/*
 * Adds a fixed 500 ms pause to an LED promise chain. The pause runs within path, and the step
 * resolves with Unit.
 */
package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.util.AndroidUtils
import app.util.asV1
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * Waits 500 ms before the pipeline goes on.
 */
class LedSettleStep(val path: TaskScope) : DonePipe<Unit, Unit, DeviceError, Unit> {

    override fun pipeDone(value: Unit?): Promise<Unit, DeviceError, Unit> {
        // Resolves with Unit after 500 ms within path, so the next step gets no value.
        return AndroidUtils.delay<Unit, DeviceError, Unit>(path, 500L, Unit).asV1()
    }

}
