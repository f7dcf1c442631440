package app.auth

import com.android.volley.Request
import com.android.volley.RequestQueue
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
            request.cancel()
        }
    }

    override fun before() = App.requestQueue.addRequestEventListener(keepRequests)

    override fun after() = App.requestQueue.removeRequestEventListener(keepRequests)
}
