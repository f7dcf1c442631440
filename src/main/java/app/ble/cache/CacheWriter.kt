package app.ble.cache

import android.content.Context
import android.util.Base64
import java.util.Date
import org.jdeferred.DoneCallback

/**
 * Stores a successfully read value, together with the time of the read, in the shared preferences of the
 * characteristic it was read from.
 */
class CacheWriter(val owner: ReadCharacteristicStep) :
    DoneCallback<ByteArray> {

    override fun onDone(data: ByteArray) {
        val characteristicInfo = owner.characteristic
        val context = owner.manager.context
        val address = owner.manager.device.address
        val lifetime: Int = characteristicInfo.lifetime

        // Only keys with a positive lifetime are cached; zero or below is never written.
        if (lifetime > 0) {
            val now = Date()
            val sharedPreferences =
                context.getSharedPreferences(characteristicInfo.tag, Context.MODE_PRIVATE)
            val key = characteristicInfo.keyWithPrefix(address)
            // The read time goes under the key plus ":t" next to the Base64 value, and both are
            // stored in one apply.
            sharedPreferences.edit()
                .putLong("$key:t", now.time)
                .putString(key, Base64.encodeToString(data, Base64.DEFAULT))
                .apply()
        }
    }
}
