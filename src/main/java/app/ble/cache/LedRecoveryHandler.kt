package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.color.ColorProvider
import kotlin.jvm.internal.Ref
import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise

/**
 * Ensure the LED is shut off when the read ends while it is still on
 */
class LedRecoveryHandler(
    val manager: NitroNixDevice,
        val ledOn: Ref.BooleanRef
    ) :
    AlwaysCallback<ColorProvider, DeviceError> {

    override fun onAlways(state: Promise.State?, color: ColorProvider?, error: DeviceError?) {
        // Runs on success and failure alike; ledOn is still true only if ColorReadStep never ran.
        if (ledOn.element) {
            manager.device.write(
                TaskScope.labeled(manager.executionContext, "led recovery off"),
                NitroNixDevice.LED_CHARACTERISTIC,
                false
            )
        }
    }
}
