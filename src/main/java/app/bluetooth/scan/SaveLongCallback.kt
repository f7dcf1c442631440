/*
 * On a successful Volley response, commits the given long under its key to shared preferences,
 * then resolves the deferred. Because the write comes first, anything waiting on the deferred sees
 * the stored value.
 */
package app.bluetooth.scan

import android.content.SharedPreferences
import com.android.volley.Response
import org.jdeferred2.impl.DeferredObject

class SaveLongCallback<T>(
    private val preferences: SharedPreferences,
    private val key: String,
    private val value: Long,
    private val callback: DeferredObject<Unit, *, *>
) : Response.Listener<Void> {
    override fun onResponse(response: Void?) {
        preferences.edit().putLong(key, value).commit()
        callback.resolve(Unit)
    }
}
