/*
 * Tests AppConfiguration's build authorization against the preferences it keeps: a success time
 * under "la" and a refusal flag under "b". HeldRequests holds each dashboard request, so a test
 * answers it through the request's own callbacks. authorize() returns a promise that this answer
 * settles, and the keys it stores decide what the next call does. The order of calls inside each
 * test matters, because each step reads what the one before it stored.
 */
package app.auth

import com.android.volley.Header
import com.android.volley.NetworkResponse
import com.android.volley.VolleyError
import org.jdeferred.impl.DeferredObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigurationTest {

    private val prefs = AppConfiguration.getPreferences(RuntimeEnvironment.getApplication())
    /**
     * Milliseconds in a day, used to stamp "la" one day in the past or one day in the future.
     */
    private val day = 86400 * 1000L
    @get:Rule
    val requests = HeldRequests()
    private val queued get() = requests.queued

    /**
     * Answers the oldest held request with an error and removes it, so the next call sees the
     * request after it.
     */
    private fun answerWithError(error: VolleyError) {
        (queued.removeAt(0) as GsonRequest<*>).deliverError(error)
    }

    /**
     * A 403 answer with a JSON message, which the tests expect to be stored as a refusal rather
     * than treated as a network failure.
     */
    private fun refusal() = VolleyError(NetworkResponse(403, """{"message": "Not authorized: build expired"}""".toByteArray(),
            false, 0, listOf(Header("Content-Type", "application/json"))))

    @Test
    fun configurationAndTranslationsComeFromTheAssets() {
        val config = AppConfiguration.instance
        assertTrue(config.production)
        assertEquals("com.bratavan.duluxcz.android", config.sourceBundle)
        // A key with no translation comes back unchanged.
        assertEquals("Read more", Translation.translate(config.disclaimerActionTitle))
        assertEquals("No_Such_Key", Translation.translate("No_Such_Key"))
    }

    @Test
    fun aRecentSuccessSkipsTheCheckAndAClockMovedBackAsksAgain() {
        // A success stamped a day ago still counts, so authorize() settles at once and queues no
        // request.
        prefs.edit().putLong("la", System.currentTimeMillis() - day).commit()
        assertTrue(AppConfiguration.instance.authorize().isResolved)
        assertTrue(queued.isEmpty())

        // A stamp in the future is not accepted: a new request goes out and the promise waits for
        // its answer.
        prefs.edit().putLong("la", System.currentTimeMillis() + day).commit()
        val promise = AppConfiguration.instance.authorize()
        assertTrue(promise.isPending)
        assertTrue(queued.single().url.startsWith("https://dashboard.app-vendor.example/api/authorize-build?b=com.bratavan.duluxcz.android"))
    }

    @Test
    fun aRefusalIsStoredAndLaterErrorsStillReject() {
        val first = AppConfiguration.instance.authorize()
        answerWithError(refusal())
        assertTrue(first.isRejected)
        // The refusal is remembered under "b", and no success time is written.
        assertTrue(prefs.getBoolean("b", false))
        assertFalse(prefs.contains("la"))

        // denied before: a network failure rejects too
        val second = AppConfiguration.instance.authorize()
        answerWithError(VolleyError())
        assertTrue(second.isRejected)
    }

    @Test
    fun otherErrorsResolveAndASuccessIsRemembered() {
        val promise = AppConfiguration.instance.authorize()
        // With no refusal stored, a plain Volley error resolves the promise and sets no flag.
        answerWithError(VolleyError())
        assertTrue(promise.isResolved)
        assertFalse(prefs.contains("b"))

        prefs.edit().putBoolean("b", true).commit()
        val now = System.currentTimeMillis()
        val deferred = DeferredObject<Unit, Unit, Unit>()
        // AuthorizeCallback is called directly with a null body; on success it clears the refusal
        // flag and stores the time it was given, here now.
        AuthorizeCallback<Void>(prefs, "b", "la", now, deferred).onResponse(null)
        assertTrue(deferred.isResolved)
        assertFalse(prefs.contains("b"))
        assertEquals(now, prefs.getLong("la", 0))
    }
}
