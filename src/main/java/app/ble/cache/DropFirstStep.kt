package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.color.ColorProvider
import app.color.Illuminant
import app.util.asV1
import org.jdeferred.DonePipe
import org.jdeferred.Promise

/**
 * A pipeline step that drops the first item of [illuminants] and calls {@link NitroNixDevice#scanSingle}
 * for the rest of the list.
 */
class DropFirstStep(
    val manager : NitroNixDevice,
    val path: TaskScope,
    val illuminants : List<Illuminant>
) : DonePipe<ColorProvider, List<ColorProvider>, DeviceError, Unit> {

    override fun pipeDone(color: ColorProvider): Promise<List<ColorProvider>, DeviceError, Unit> {
        // Only the illuminants after the first are run, and the incoming value is handed to
        // AppendColorStep.
        return manager.scanSingle(path, illuminants.drop(1))
            .filter(AppendColorStep(color)).asV1()
    }

}
