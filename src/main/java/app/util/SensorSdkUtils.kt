package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import org.jdeferred2.Deferred

/**
 * Helpers of the sensor SDK driver (app/sensor/ble).
 */
object SensorSdkUtils {

    /**
     * Resolves deferred with value unless it is already resolved or rejected.
     */
    @JvmStatic
    fun <D> completeDeferred(deferred: Deferred<D, *, *>, value: D) {
        if (deferred.isPending) {
            deferred.resolve(value)
        }
    }

    /**
     * Hex SHA-256 of value.
     */
    @JvmStatic
    fun hash(value: String): String {
        return MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Stores the approval that AuthorizeDevice reads: true under the hash of this device's id and
     * the serial, in the sensor SDK's preferences.
     */
    @JvmStatic
    fun saveApprovedSerial(context: Context, serial: String) {
        context.getSharedPreferences("com.nix.nixsensor_lib.devices", Context.MODE_PRIVATE).edit()
                .putBoolean(hash(getDeviceId(context) + serial), true)
                .apply()
    }

}
