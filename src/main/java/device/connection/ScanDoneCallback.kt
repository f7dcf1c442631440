package device.connection

import app.color.Illuminant
import app.color.Observation
import app.color.query.Card
import app.scan.device.DeviceError
import g.a.a.e_2
import g.a.i

class ScanDoneCallback<D>(private val device: DemoDevice, private val deferred: e_2<Observation, DeviceError, Unit>, private val illuminants: Set<Illuminant>) : i<D> {
    override fun onDone(o: D) {
        // This cast holds only when the upstream result is a Card, as randomColor produces.
        val card: Card = o as Card
        deferred.c(Observation(device.getType(), illuminants.map { card.lab.withIlluminant(it) }, null, device.getDeviceName()))
        // Clearing the slot lets the next connectWithTypes start a fresh scan instead of returning
        // this one.
        DemoDevice.setScanDeferred(device, null)
    }
}
