/*
 * Pipe step that arms ambient reading: it starts receiving on the reading characteristic, decodes
 * each set of bytes to doubles, keeps that promise in readyRef for a later step, and then writes
 * true to the read-request characteristic, whose write result continues the chain.
 */
package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.util.asV2
import kotlin.jvm.internal.Ref
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject

class AmbientSubscribeAction(
        val device: NitroNixDevice,
        private val promise: AndroidDeferredObject<Unit, DeviceError, Unit>,
        private val readyRef: Ref.ObjectRef<Promise<DoubleArray, DeviceError, Unit>?>,
        private val path: TaskScope
        ):
        DonePipe<Unit, Unit, DeviceError, Unit>
{
    override fun pipeDone(result: Unit?): Promise<Unit, DeviceError, Unit>
    {
        // The device's ready promise is set from promise.promise() before the subscription starts.
        device.readyPromise = promise.promise()

        // The receive is set up before the request write below, so a listener is already waiting
        // when the device answers.
        readyRef.element =
                device.device
                .receive(TaskScope.labeled(path, "ambient receive"), NitroNixDevice.READING_CHARACTERISTIC)
                .filter(SensorDataMapper())

        return device.device
                .write(TaskScope.labeled(path, "ambient init"), NitroNixDevice.READ_REQUEST_CHARACTERISTIC, true).asV2()
    }
}
