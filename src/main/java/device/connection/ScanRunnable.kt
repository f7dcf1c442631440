/*
 * Completes a delayed non-simulated demo scan with a random colour, resolving the pending
 * Observation.
 */
package device.connection

import app.color.Illuminant
import app.color.Observation
import app.color.RgbColor
import app.scan.device.DeviceError
import org.jdeferred2.android.AndroidDeferredObject

class ScanRunnable(private val device: DemoDevice,
                   private val deferred: AndroidDeferredObject<Observation, DeviceError, Unit>,
                   private val illuminants: Set<Illuminant>) : Runnable {
    override fun run() {
        // One random colour per scan, seen under each illuminant.
        val lab = RgbColor.random().toLab()
        deferred.resolve(Observation(device.type, illuminants.map { lab.withIlluminant(it) }, null, device.getDeviceName()))
        // Clearing scanDeferred lets the next connectWithTypes call start a fresh scan instead of
        // reusing this one.
        device.scanDeferred = null
    }
}
