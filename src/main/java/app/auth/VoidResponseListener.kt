/*
 * Accepts a Volley response and does nothing with it.
 */
package app.auth

import com.android.volley.Response

object VoidResponseListener : Response.Listener<Void> {
    override fun onResponse(response: Void?) {}
}
