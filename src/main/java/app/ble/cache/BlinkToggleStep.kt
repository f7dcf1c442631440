/*
 * Continues a blink sequence after each delay by calling blinkLed with the delay list one entry
 * shorter and the LED state flipped.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise

internal class BlinkToggleStep(private val source: BlinkDelayStep) : DonePipe<Unit, Unit, DeviceError, Unit> {

    override fun pipeDone(ignored: Unit?): Promise<Unit, DeviceError, Unit> {
        // Keeps every delay but the last and inverts ledOn, e.g. [100, 200, 300] becomes [100,
        // 200].
        return source.client.blinkLed(source.path, source.delays.dropLast(1), !source.ledOn)
    }
}
