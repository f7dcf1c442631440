/*
 * Waits between LED toggles in a blink sequence. Each step waits for the first delay and then,
 * through BlinkToggleStep, calls blinkLed again with the last delay dropped and the LED state
 * flipped, until the list is empty. For example, [100, 200] with ledOn true waits 100 ms and then
 * calls blinkLed with [100] and false. An empty list ends the chain, switching the LED off when
 * ledOn is true.
 */
package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.util.AndroidUtils
import app.util.asV1
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

internal class BlinkDelayStep(val client: NitroNixDevice,
                              val delays: List<Number>,
                              val ledOn: Boolean,
                              val path: TaskScope) : DonePipe<Unit, Unit, DeviceError, Unit> {

    override fun pipeDone(ignored: Unit?): Promise<Unit, DeviceError, Unit> = when {
        // An empty list ends the sequence. With ledOn set the LED is switched off; otherwise an
        // already resolved promise is returned.
        delays.isEmpty() -> when {
            // The off write goes through the device queue under a labelled child scope of path.
            ledOn -> {
                client.device.write(
                        TaskScope.labeled(path, "blink led off"),
                        NitroNixDevice.LED_CHARACTERISTIC,
                        false)
            }
            else -> {
                // An already resolved promise lets the chain finish at once without any device
                // call.
                val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
                deferred.resolve(Unit)

                deferred
            }
        }
        else -> {
            // Waits for the first delay, then continues with the list minus its last entry.
            AndroidUtils.delay<Unit, DeviceError, Unit>(path, delays.first().toLong(), Unit).asV1()
                    .then(BlinkToggleStep(this))
        }
    }
}
