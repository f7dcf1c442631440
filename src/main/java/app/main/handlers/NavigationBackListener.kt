/*
 * Handles back and up navigation from the sheet's root navigation fragment by collapsing the
 * activity's sheet when one exists; both paths record the same breadcrumb.
 */
package app.main.handlers

import app.navigation.NavigationFragment
import com.bratavan.prisma.MainActivity
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class NavigationBackListener(private val activity: MainActivity) : NavigationFragment.NavigationListener
{
    override fun onBackPressed(navigationFragment: NavigationFragment): Boolean
    {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("sheet tab root back").setCategory("app").build())
        
        // collapse the sheet instead of navigating back
        if (activity.sheet != null)
        {
            activity.sheet?.setExpanded(false)
            // Returning true marks the back press as consumed; with no sheet, false leaves it
            // unconsumed for the caller.
            return true
        }
        return false
    }

    // Up returns nothing, so with no sheet it simply does nothing.
    override fun onNavigateUp(navigationFragment: NavigationFragment)
    {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("sheet tab root back").setCategory("app").build())
        if (activity.sheet != null) { activity.sheet?.setExpanded(false) }
    }
}
