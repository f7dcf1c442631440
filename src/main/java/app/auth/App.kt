/*
 * Holds the Application passed to setApplication, and a request queue that VolleyQueueProvider
 * builds the first time it is used.
 */
package app.auth

import android.app.Application
import com.android.volley.RequestQueue

class App {

    companion object {

        private var application: Application? = null

        fun requireApplication(): Application {
            // Throws NullPointerException until setApplication has stored a non-null value.
            return application!!
        }

        fun getApplicationOrNull(): Application? {
            return application
        }

        fun setApplication(application: Application?) {
            this.application = application
        }

        val requestQueue: RequestQueue by lazy(VolleyQueueProvider)
    }
}
