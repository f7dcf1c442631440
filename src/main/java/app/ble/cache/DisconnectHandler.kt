package app.ble.cache

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import org.jdeferred.DoneCallback
import org.jdeferred.android.AndroidDeferredObject

internal class DisconnectHandler(private val client: HardwareDevice) : DoneCallback<Unit> {

    override fun onDone(ignored: Unit?) {
        client.setState(DeviceState.Disconnected)

        // An already resolved ready promise is installed, so callbacks added after disconnect run
        // immediately.
        AndroidDeferredObject<Unit, DeviceError, Unit>().apply {
            resolve(Unit)

            client.setReadyPromise(promise())
        }

        client.disconnectAll()
    }
}
