/*
 * Contract for a device that drivers find and the scanner tracks. Readers get its state, signal
 * and identity values, updateFrom and markSeen refresh a known entry from a newer sighting, and
 * connectWithTypes and loadInfo return promises that reject with DeviceError.
 */
package app.scan.device

import app.auth.TaskScope
import app.color.Illuminant
import app.color.Observation
import app.color.ObservationSource
import org.jdeferred2.Promise
import java.util.Date

interface Device {
    val state: DeviceState

    val lastSeen: Date


    val properties: List<Pair<String, String>>

    /**
     * Nullable, unlike rssi; SignalComparator sorts by rssi only.
     */
    val batteryLevel: Float?

    val rssi: Float

    val name: String

    val type: ObservationSource


    fun updateFrom(seen: Device)

    fun addListener(listener: DeviceListener)

    fun connectWithTypes(session: TaskScope, types: Set<Illuminant>): Promise<Observation, DeviceError, Unit>

    fun loadInfo(session: TaskScope): Promise<Unit, DeviceError, Unit>

    fun markSeen()
}
