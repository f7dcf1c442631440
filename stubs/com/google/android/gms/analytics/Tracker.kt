// Stand-in for Google Analytics' Tracker (see GoogleAnalytics.kt): hits are dropped.
package com.google.android.gms.analytics

class Tracker internal constructor() {

    /** There is no analytics service here: a hit goes nowhere, whether or not the app opted out. */
    fun send(params: Map<String, String>) {
    }
}
