/*
 * Returns the app-private shared preferences named Projects for the given context.
 */
package app.projects.list

import android.content.Context
import android.content.SharedPreferences

fun getProjectPreferences(context: Context): SharedPreferences {
    return context.getSharedPreferences("Projects", Context.MODE_PRIVATE)
}
