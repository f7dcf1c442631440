/*
 * Sets up process-wide services when the application starts: a Sentry client tagged with release,
 * branch and commit strings from resources, a jdeferred handler for exceptions thrown in promise
 * callbacks, Google Analytics opted out, and finally registration with App.
 */
package com.bratavan.prisma

import app.auth.App
import app.main.handlers.ErrorReporter
import com.bratavan.duluxcz.android.R
import com.google.android.gms.analytics.GoogleAnalytics
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import org.jdeferred2.impl.GlobalConfiguration

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()

        // Init Sentry
        val client = Sentry.init("https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID", AndroidSentryClientFactory(this))
        client.release = getString(R.string.prisma_release)
        client.environment = getString(R.string.prisma_branch)
        client.addExtra("PrismaCommit", getString(R.string.prisma_commit))
        client.addExtra("PrismaBranch", getString(R.string.prisma_branch))
        // Exceptions escaping any jdeferred callback go to ErrorReporter, which is given this same
        // tagged client.
        GlobalConfiguration.setGlobalCallbackExceptionHandler(ErrorReporter(client))

        // Analytics
        val analytics = GoogleAnalytics.getInstance(this)
        // With opt-out set, analytics hits are not sent from this app.
        analytics.appOptOut = true

        // Init app
        App.setApplication(this)
    }

}
