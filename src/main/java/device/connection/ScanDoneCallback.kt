/*
 * Completes a simulated scan by resolving the deferred with the card's Lab colour converted to
 * each requested illuminant. It then clears scanDeferred so that the next connectWithTypes call
 * starts a new scan.
 */
package device.connection

import app.color.Illuminant
import app.color.Observation
import app.color.query.Card
import app.scan.device.DeviceError
import org.jdeferred2.DoneCallback
import org.jdeferred2.android.AndroidDeferredObject

class ScanDoneCallback(private val device: DemoDevice, private val deferred: AndroidDeferredObject<Observation, DeviceError, Unit>, private val illuminants: Set<Illuminant>) : DoneCallback<Card> {
    override fun onDone(card: Card) {
        deferred.resolve(Observation(device.type, illuminants.map { card.lab.withIlluminant(it) }, null, device.getDeviceName()))
        device.scanDeferred = null
    }
}
