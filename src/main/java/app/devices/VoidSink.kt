/*
 * Discards successful responses from requests that expect no body.
 */
package app.devices

import com.android.volley.Response

object VoidSink : Response.Listener<Void> {
    override fun onResponse(response: Void?) {
    }
}
