package com.bratavan.prisma

import app.auth.App
import app.main.handlers.ErrorReporter
import com.bratavan.duluxcz.android.R
import com.google.android.gms.analytics.GoogleAnalytics
import e.a.a.a_2
import e.a.c_2
import g.a.b.r

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()

        // Init Sentry
        val client = c_2.a("https://SENTRY_PUBLIC_KEY@sentry.io/SENTRY_PROJECT_ID", a_2(this))
        // The release name comes from a string resource, so each build flavour reports its own.
        client.b = getString(R.string.prisma_release)
        client.d = getString(R.string.prisma_branch)
        // Commit and branch are also attached as extra tagged entries on every report.
        client.h["PrismaCommit"] = getString(R.string.prisma_commit)
        client.h["PrismaBranch"] = getString(R.string.prisma_branch)
        r.a(ErrorReporter(client))

        // Analytics
        val tracker = GoogleAnalytics.getInstance(this)
        // Opting out stops Google Analytics from sending any hits for the whole app.
        tracker.appOptOut = true

        // Init app
        App.setApplication(this)
    }

}
