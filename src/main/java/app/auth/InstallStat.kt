/*
 * Stores in shared preferences the time installTime is first read. Each stat event goes to a
 * UserStatSender, which runs once FirebaseSync's authPromise is done.
 */
package app.auth

import android.content.Context
import java.util.Date

object InstallStat{

    private val installKey : String = "StatInstall"
    val installTime : Long
        get() {
            val preferences = App.requireApplication().getSharedPreferences("app", Context.MODE_PRIVATE)
            var time = preferences.getLong(installKey,0L)
            // A stored 0 means no time has been saved yet.
            if(time == 0L) {

                time = Date().time
                preferences.edit().putLong(installKey, time).apply()
            }
            return time
        }

    fun sendStat( type : String){
        FirebaseSync.instance.authPromise.done(UserStatSender(type))
    }

}
