/*
 * Gates a colour scan on ambient-light readings within a promise chain: the raw values are summed,
 * and the result is either an already rejected promise or the promise of device.scanSingle for the
 * request and the illuminants, which then continues the chain.
 */
package app.ble.cache

import app.auth.TaskScope
import app.color.ColorProvider
import app.color.Illuminant
import app.scan.device.DeviceError
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject

class AmbientLightAction(private val device: NitroNixDevice, private val request: TaskScope, private val illuminants: Set<Illuminant>):
        DonePipe<DoubleArray, List<ColorProvider>, DeviceError, Unit>
{
    override fun pipeDone(rawValues: DoubleArray?): Promise<List<ColorProvider>, DeviceError, Unit>
    {
        // A null array counts as 0.0 and goes on to the scan; for example [0.4, 0.7] sums to 1.1,
        // which is above 1, so no scan runs.
        val total = rawValues?.sum() ?: 0.0

        // Above 1 the device is pulsed and promise is rejected with AmbientLight instead of
        // scanning.
        if (total > 1)
        {
            device.blink(device.executionContext, listOf(50L, 50L, 50L))
            val promise = AndroidDeferredObject<List<ColorProvider>, DeviceError, Unit>()
            promise.reject(DeviceError.AmbientLight)

            return promise
        }
        else
        {
            return device.scanSingle(request, illuminants.toList())
        }
    }
}
