package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise

internal class WriteCompleteHandler(private val writer: CharacteristicWriter) : AlwaysCallback<Unit, DeviceError> {

    /**
     * Runs the writer's cancel callback whether the write resolved, failed or timed out.
     */
    override fun onAlways(state: Promise.State?, ignored: Unit?, ignored2: DeviceError?) {
        writer.cancel()
    }
}
