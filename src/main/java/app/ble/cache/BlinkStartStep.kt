/*
 * A chain step that, once the previous step is done, starts a blink sequence with the given
 * durations by calling blinkLed with true.
 */
package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise

internal class BlinkStartStep(
        private val client: NitroNixDevice,
        private val path: TaskScope,
        private val durations: List<Number>) : DonePipe<Unit, Unit, DeviceError, Unit> {

    /**
     * Continues the chain by writing the given durations, with the third argument fixed to true.
     */
    override fun pipeDone(ignored: Unit?): Promise<Unit, DeviceError, Unit> = client.blinkLed(
            path,
            durations,
            true)
}
