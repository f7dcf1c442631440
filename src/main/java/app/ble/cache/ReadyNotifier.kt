/*
 * Once the watched promise resolves, publishes the ready deferred's promise, wrapped by asV2, as
 * the client's readyPromise.
 */
package app.ble.cache

import app.scan.device.DeviceError
import app.util.asV2
import org.jdeferred.DoneCallback
import org.jdeferred.android.AndroidDeferredObject

internal class ReadyNotifier(private val client: NitroNixDevice,
                             private val ready: AndroidDeferredObject<Unit, DeviceError, Unit>) : DoneCallback<Unit> {

    override fun onDone(ignored: Unit?) {
        client.readyPromise = ready.promise().asV2()
    }
}
