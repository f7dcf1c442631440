package app.ble.cache

import app.auth.TaskScope
import org.jdeferred.DoneFilter

/**
 * Decodes the battery characteristic: a percentage, as a fraction of one (null for other lengths).
 */
internal class BatteryReadStep(private val device: NitroNixDevice, private val path: TaskScope) : DoneFilter<ByteArray, Float?> {

    override fun filterDone(bytes: ByteArray): Float? = NitroNixDevice.batteryLevel(bytes)
}
