package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.color.ColorProvider
import app.color.Illuminant
import kotlin.jvm.internal.Ref
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

/**
 * Final step of reading the color: turns the LED off and converts the received data into a calibrated color.
 */
class ColorReadStep(
    val manager: NitroNixDevice,
    val path: TaskScope,
    val ledOn: Ref.BooleanRef,
    val calibration: Ref.ObjectRef<List<DoubleArray>?>,
        val illuminant: Illuminant
    ) : DonePipe<ByteArray, ColorProvider, DeviceError, Unit> {
    override fun pipeDone(colorData: ByteArray?): Promise<ColorProvider, DeviceError, Unit> {
        // The LED-off write is queued without waiting on it; the color is returned whatever its
        // outcome.
        manager.device.write(
            TaskScope.labeled(path, "led off for read"),
            NitroNixDevice.LED_CHARACTERISTIC,
            false
        )
        // Cleared so that LedRecoveryHandler does not send a second LED off.
        ledOn.element = false
        // colorData and calibration.element must be non-null here, or this throws instead of rejecting.
        return AndroidDeferredObject<ColorProvider, DeviceError, Unit>()
            .resolve(
                NitroNixDevice.calibrateXyz(
                    NitroNixDevice.decodeRawValues(colorData!!),
                    calibration.element!!,
                    illuminant = illuminant
                )
            )
    }
}
