/*
 * Turns the raw battery characteristic bytes into a level by delegating to
 * NitroNixDevice.batteryLevel.
 */
package app.ble.cache

import org.jdeferred.DoneFilter

/**
 * Decodes the battery characteristic: a percentage, as a fraction of one (null for other lengths).
 */
internal class BatteryReadStep : DoneFilter<ByteArray, Float?> {

    override fun filterDone(bytes: ByteArray): Float? = NitroNixDevice.batteryLevel(bytes)
}
