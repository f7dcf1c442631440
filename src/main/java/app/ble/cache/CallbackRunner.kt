/*
 * Adapts a no-argument lambda into an always-callback, so it runs once the promise settles,
 * whatever the state or values.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise

internal class CallbackRunner(private val callback: () -> Any?) : AlwaysCallback<Unit, DeviceError> {

    override fun onAlways(state: Promise.State?, ignored: Unit?, ignored2: DeviceError?) {
        callback()
    }
}
