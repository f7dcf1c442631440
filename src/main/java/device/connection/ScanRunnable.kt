package device.connection

import app.color.Illuminant
import app.color.Observation
import app.color.RgbColor
import app.scan.device.DeviceError
import g.a.a.e_2

class ScanRunnable(private val device: DemoDevice,
                   private val deferred: e_2<Observation, DeviceError, Unit>,
                   private val illuminants: Set<Illuminant>) : Runnable {
    override fun run() {
        // RgbColor.sample() is called once for each illuminant, not once per scan.
        deferred.c(Observation(device.getType(), illuminants.map { RgbColor.sample().toLab().withIlluminant(it) }, null, device.getDeviceName()))
        // Frees the scan slot so a later connectWithTypes starts a new scan.
        DemoDevice.setScanDeferred(device, null)
    }
}
