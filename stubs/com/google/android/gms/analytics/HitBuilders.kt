// Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics.kt): an event's fields as a map.
package com.google.android.gms.analytics

class HitBuilders {

    class EventBuilder {
        private val params = HashMap<String, String>()

        /**
         * Plain key names here; the real builder uses &ec-style keys and adds &t.
         */
        fun setCategory(category: String?) = set("category", category)

        fun setAction(action: String?) = set("action", action)

        fun setLabel(label: String?) = set("label", label)

        fun setValue(value: Long) = set("value", value.toString())

        fun build(): Map<String, String> = HashMap(params)

        private fun set(key: String, value: String?): EventBuilder {
            if (value != null) params[key] = value
            return this
        }
    }
}
