package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.color.ColorProvider
import app.color.Illuminant
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * A pipeline step that drops the first item of [steps] and calls {@link ColorSensorDevice#scanIlluminants}
 * for the rest of the list.
 */
class DropFirstStep<T: ColorProvider>(
    val manager : ColorSensorDevice,
    val path: TaskScope,
    val steps : MutableList<DonePipe<Illuminant, T, DeviceError, Unit>>
) : DonePipe<Any?, Any?, DeviceError, Unit> {

    override fun pipeDone(allowed: Any?): Promise<Any?, DeviceError, Unit> {
        // Only the steps after the first are run, and the incoming value is cast to T and handed
        // to ListFilterMapper.
        return manager.scanIlluminants<T>(path, steps.drop(1))
            .then(ListFilterMapper<T>(@Suppress("UNCHECKED_CAST") (allowed as T)))
    }

}
