/*
 * Stores a decoded battery level on the device and notifies its listener, as the last step of a
 * battery read chain.
 */
package app.ble.cache

import org.jdeferred.DoneFilter

/**
 * Keeps the battery level read last and tells the device's listener.
 */
internal class BatteryLevelStep(private val device: NitroNixDevice) : DoneFilter<Float?, Unit> {

    override fun filterDone(level: Float?) {
        device.battery = level
        device.listener?.onDeviceChanged(device)
    }
}
