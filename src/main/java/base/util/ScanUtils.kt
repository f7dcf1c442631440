package base.util

import android.content.SharedPreferences
import app.auth.App
import app.auth.AppConfiguration

/**
 * Helpers of the scan code: sorts its device list, opens the app's preferences.
 */
object ScanUtils {

    fun <T> sort(list: MutableList<T>, comparator: Comparator<in T>) {
        list.sortWith(comparator)
    }

    /**
     * The app's preferences (AppConfiguration's file); the application must be set.
     */
    fun getPreferences(): SharedPreferences {
        return AppConfiguration.getPreferences(App.requireApplication())
    }

}
