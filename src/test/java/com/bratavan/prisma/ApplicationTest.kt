/*
 * Checks under Robolectric that the application's onCreate registers itself with App, configures
 * Sentry's client from the release, branch and commit strings, installs ErrorReporter as the
 * promise library's global callback exception handler, and opts out of Google Analytics.
 */
package com.bratavan.prisma

import app.auth.App
import app.main.handlers.ErrorReporter
import com.bratavan.duluxcz.android.R
import com.google.android.gms.analytics.GoogleAnalytics
import io.sentry.Sentry
import org.jdeferred2.impl.GlobalConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    @Test
    fun onCreateSetsUpTheServices() {
        // Robolectric creates the manifest's application and runs its onCreate
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is Application)
        assertSame(app, App.requireApplication())

        val client = Sentry.getStoredClient()
        assertEquals(app.getString(R.string.prisma_release), client.release)
        assertEquals(app.getString(R.string.prisma_branch), client.environment)
        assertEquals(app.getString(R.string.prisma_commit), client.extra["PrismaCommit"])
        assertTrue(GlobalConfiguration.getGlobalCallbackExceptionHandler() is ErrorReporter)
        // getInstance hands back the single shared instance, so this sees the opt-out flag that
        // onCreate set.
        assertTrue(GoogleAnalytics.getInstance(app).appOptOut)
    }
}
