/*
 * Tests FirebaseSync's sign-in, its retry helper, the error and response handlers of its token
 * request, and the launch statistic that InstallStat sends. FirebaseSync starts signing in when it
 * is created and exposes the result as authPromise. Network failures are retried on the main
 * looper after growing delays, which the tests move through by idling the shadow looper. Each test
 * deletes every Firebase app before and after it runs, so a new FirebaseSync can start on a free
 * default app.
 */
package app.auth

import android.net.ConnectivityManager
import android.os.Looper
import com.android.volley.NetworkError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.gson.JsonParser
import org.jdeferred.impl.DeferredObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FirebaseSyncTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Delayed retries are posted to the main looper, so no time passes for them until this shadow
     * is idled.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    // a FirebaseSync of its own needs the default Firebase app free
    @Before
    @After
    fun deleteFirebaseApps() = FirebaseApp.getApps(app).forEach { it.delete() }

    @Test
    fun signInAtStartIsRetriedAfterNetworkFailures() {
        // The active network is taken away so that sign-in attempts fail as network errors; the
        // original info is kept so it can be restored.
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val online = manager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val sync = FirebaseSync()
        looper.idleFor(Duration.ofSeconds(1)) // fails at once and again 500 ms later
        // After two failed tries the promise is still pending, not rejected.
        assertTrue(sync.authPromise.isPending)

        connectivity.setActiveNetworkInfo(online)
        looper.idleFor(Duration.ofSeconds(1)) // the next try, 1000 ms after the last
        var user: FirebaseUser? = null
        sync.authPromise.done { user = it }
        // The done callback has already run by this point; a non-empty uid shows that the retry
        // signed in.
        assertTrue(user!!.uid.isNotEmpty())
    }

    @Test
    fun aFailedTokenRequestRejectsTheTokenSignInsAnswer() {
        val answered = DeferredObject<FirebaseUser, Exception, Unit>()
        // ErrorListener turns a Volley error from the token request into a rejection of the
        // deferred it was given.
        ErrorListener(answered).onErrorResponse(NetworkError())
        assertTrue(answered.isRejected)
    }

    @Test
    fun onlyNetworkErrorsAreRetried() {
        val sync = FirebaseSync()
        // The first attempt rejects with a NetworkError and the second resolves, so a single retry
        // after 500 ms must succeed.
        var calls = 0
        val retried = sync.retry({
            val deferred = DeferredObject<String, Exception, Unit>()
            if (calls++ == 0) deferred.reject(NetworkError()) else deferred.resolve("done")
        }, 500)
        // The retry is still waiting for its delay here.
        assertTrue(retried.isPending)
        looper.idleFor(Duration.ofMillis(500))
        assertTrue(retried.isResolved)

        // An error that is not a network error is passed on at once, with no retry.
        val refused = sync.retry({ DeferredObject<String, Exception, Unit>().reject(IllegalStateException()) }, 500)
        assertTrue(refused.isRejected)
    }

    @Test
    fun theTokenSignInFailsWhenTheTokenServerGivesNoToken() {
        // the callbacks TokenRequestAction gives its request, answered here
        val auth = FirebaseAuth.getInstance(FirebaseApp.initializeApp(app)!!)
        val answered = DeferredObject<FirebaseUser, Exception, Unit>()
        // An empty JSON object carries no token, so the handler rejects the sign-in.
        TokenResponseHandler(TokenRequestAction(auth), answered).onResponse(JSONObject())
        assertTrue(answered.isRejected)
    }

    @Test
    fun theLaunchStatisticIsSentOnceSignedIn() {
        // the dashboard is not reachable: the request is cancelled as it is queued and read here
        val queued = mutableListOf<Request<*>>()
        // Each queued request is recorded and cancelled, so nothing reaches the network.
        val hold = RequestQueue.RequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued += request.apply { cancel() }
        }
        App.requestQueue.addRequestEventListener(hold)
        InstallStat.sendStat("launch")
        // The statistic is queued only after sign-in settles, and that needs the looper to run.
        looper.idle()
        App.requestQueue.removeRequestEventListener(hold)

        val request = queued.single()
        assertEquals("https://dashboard.example/api/stat/event", request.url)
        val body = JsonParser.parseString(String(request.body)).asJsonObject
        assertEquals("launch", body["type"].asString)
        assertEquals("com.bratavan.duluxcz.android", body["bundle"].asString)
        assertEquals(InstallStat.installTime, body["itime"].asLong)
        var uid: String? = null
        FirebaseSync.instance.authPromise.done { uid = it.uid }
        // The user field is compared with the signed-in uid; if sign-in never finished, both sides
        // are null.
        assertEquals(uid, body["user"]?.asString)
    }
}
