/*
 * A JUnit rule that registers a listener on the app's RequestQueue for the length of a test and
 * removes it afterwards. The listener keeps each request in queued, in the order it was queued,
 * and cancels it. Tests later answer a kept request with approve or refuse, which call the
 * request's own delivery methods.
 */
package app.auth

import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import org.junit.rules.ExternalResource

/**
 * The dashboard is not reachable here: each request the app queues is kept and cancelled before
 * it is sent, and the test answers it through the request's own callbacks.
 */
class HeldRequests : ExternalResource() {
    val queued = mutableListOf<Request<*>>()

    private val keepRequests = RequestQueue.RequestEventListener { request, event ->
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            queued += request
            // Cancelling stops the queue from sending the request; the test answers it afterwards.
            request.cancel()
        }
    }

    override fun before() = App.requestQueue.addRequestEventListener(keepRequests)

    override fun after() = App.requestQueue.removeRequestEventListener(keepRequests)

    /** The dashboard's approval: the request's own success callback, with no body. */
    fun approve(request: Request<*>) {
        // deliverResponse is protected in Volley's Request, so it is reached by reflection; a null
        // argument stands for an empty success body.
        Request::class.java.getDeclaredMethod("deliverResponse", Any::class.java)
            .apply { isAccessible = true }.invoke(request, null)
    }

    /** The dashboard's refusal: 403 with a JSON message. */
    fun refuse(request: Request<*>, message: String) = request.deliverError(VolleyError(NetworkResponse(403,
        """{"message": "$message"}""".toByteArray(), false, 0, listOf(Header("Content-Type", "application/json")))))
}
