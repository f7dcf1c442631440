package app.ble.cache

import app.auth.TaskScope
import org.jdeferred.DoneFilter

/**
 * Keeps the battery level read last and tells the device's listener.
 */
internal class BatteryLevelStep(private val device: NitroNixDevice, private val path: TaskScope) : DoneFilter<Float?, Unit> {

    override fun filterDone(level: Float?) {
        device.battery = level
        device.listener?.onDeviceChanged(device)
    }
}
