package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.color.ColorProvider
import app.color.Illuminant
import app.util.asV1
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * A pipeline step that drops the first item of [steps] and calls {@link NitroNixDevice#scanSingle}
 * for the rest of the list.
 */
class DropFirstStep(
    val manager : NitroNixDevice,
    val path: TaskScope,
    val steps : List<Illuminant>
) : DonePipe<ColorProvider, List<ColorProvider>, DeviceError, Unit> {

    override fun pipeDone(allowed: ColorProvider): Promise<List<ColorProvider>, DeviceError, Unit> {
        // Only the steps after the first are run, and the incoming value is handed to
        // ListFilterMapper.
        return manager.scanSingle(path, steps.drop(1))
            .filter(ListFilterMapper(allowed)).asV1()
    }

}
