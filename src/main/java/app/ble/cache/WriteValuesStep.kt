package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import org.jdeferred.DonePipe
import org.jdeferred.Promise

internal class WriteValuesStep(
        private val client: NitroNixDevice,
        private val path: TaskScope,
        private val values: List<Number>) : DonePipe<Unit, Unit, DeviceError, Unit> {

    /**
     * Continues the chain by writing the given values, with the third argument fixed to true.
     */
    override fun pipeDone(ignored: Unit?): Promise<Unit, DeviceError, Unit> = client.blinkLed(
            path,
            values,
            true)
}
