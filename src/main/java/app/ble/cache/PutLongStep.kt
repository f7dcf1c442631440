package app.ble.cache

import android.content.SharedPreferences
import app.scan.device.DeviceError
import c.a.b.s.b_2
import org.jdeferred.android.AndroidDeferredObject

internal class PutLongStep(private val prefs: SharedPreferences,
                           private val key: String,
                           private val value: Long,
                           private val deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) : b_2<Void> {

    override fun a(ignored: Void?) {
        // commit() stores synchronously, so the value is persisted before the deferred resolves
        // below.
        prefs.edit()
                .putLong(key, value)
                .commit()

        deferred.resolve(Unit)
    }
}
