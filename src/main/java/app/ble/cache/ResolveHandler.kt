/*
 * Resolves the given deferred with Unit whenever the watched promise settles, so an upstream
 * failure still counts as completion downstream.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

internal class ResolveHandler(private val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) : AlwaysCallback<Unit, DeviceError> {

    override fun onAlways(state: Promise.State?, ignored: Unit?, ignored2: DeviceError?) {
        deferred.resolve(Unit)
    }
}
