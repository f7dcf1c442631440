/*
 * As a promise fail callback, it records an expired breadcrumb and adds an ExpiredFragment tagged
 * "root" to the activity's fragment view; the failure value itself is ignored.
 */
package app.main.handlers

import com.bratavan.prisma.MainActivity
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import org.jdeferred2.FailCallback

/// Shows the expired screen when the check fails.
class ExpiredListener<F>(private val activity: MainActivity) : FailCallback<F>
{
    override fun onFail(result: F)
    {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("expired").setCategory("app").build())
        val fragment = ExpiredFragment()
        val transaction = activity.supportFragmentManager.beginTransaction()
        // Uses add rather than replace, so fragments already in the container stay beneath it.
        transaction.add(
            activity.fragmentView.id,
            fragment,
            "root"
        )
        transaction.commit()
    }
}
