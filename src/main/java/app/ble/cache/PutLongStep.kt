/*
 * Volley success listener that stores the long in shared preferences, then resolves the waiting
 * deferred.
 */
package app.ble.cache

import android.content.SharedPreferences
import app.scan.device.DeviceError
import com.android.volley.Response
import org.jdeferred.android.AndroidDeferredObject

internal class PutLongStep(private val prefs: SharedPreferences,
                           private val key: String,
                           private val value: Long,
                           private val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) : Response.Listener<Void> {

    override fun onResponse(ignored: Void?) {
        // commit, unlike apply, saves before returning, so the value is stored by the time the
        // deferred resolves.
        prefs.edit()
                .putLong(key, value)
                .commit()

        deferred.resolve(Unit)
    }
}
