package app.scan.device

import app.auth.TaskScope
import app.color.Illuminant
import app.color.Observation
import app.color.ObservationSource
import org.jdeferred2.Promise
import java.util.Date

interface Device {
    fun getState(): DeviceState

    fun getLastSeen(): Date


    fun getProperties(): List<Pair<String, String>>

    /**
     * Nullable, unlike getRssi; SignalComparator sorts by getRssi only.
     */
    fun getAverageRssi(): Float?

    fun getRssi(): Float

    fun getName(): String

    fun getType(): ObservationSource


    fun registerDevice(listener: Device)

    fun addListener(listener: DeviceListener)

    /**
     * Resolves with a single Observation for the requested illuminant types.
     */
    fun connectWithTypes(session: TaskScope, types: Set<Illuminant>): Promise<Observation, DeviceError, Unit>

    fun connect(session: TaskScope): Promise<Unit, DeviceError, Unit>

    fun disconnect()
}
