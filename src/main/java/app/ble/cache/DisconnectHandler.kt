/*
 * On link loss, marks the device Disconnected and swaps readyPromise for an already-resolved one,
 * so anything chaining on it proceeds at once. Then it calls disconnectAll.
 */
package app.ble.cache

import app.scan.device.DeviceError
import app.scan.device.DeviceState
import app.util.asV2
import org.jdeferred.DoneCallback
import org.jdeferred.android.AndroidDeferredObject

internal class DisconnectHandler(private val client: NitroNixDevice) : DoneCallback<Unit> {

    override fun onDone(ignored: Unit?) {
        client.updateState(DeviceState.Disconnected)

        AndroidDeferredObject<Unit, DeviceError, Unit>().apply {
            resolve(Unit)

            client.readyPromise = promise().asV2()
        }

        client.disconnectAll()
    }
}
