// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics, which does not
// resolve here): the members the app calls. Hits are never sent anywhere.
package com.google.android.gms.analytics

import android.content.Context

class GoogleAnalytics private constructor() {

    /** The app-wide opt-out; while set, no tracker sends hits. */
    var appOptOut: Boolean = false

    /** A tracker; configResId names the tracker's XML configuration, which is not read here. */
    fun newTracker(configResId: Int): Tracker {
        return Tracker()
    }

    companion object {
        private var instance: GoogleAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): GoogleAnalytics {
            return instance ?: GoogleAnalytics().also { instance = it }
        }
    }
}
