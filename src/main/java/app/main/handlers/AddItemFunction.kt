/*
 * Handles the add-item action: it records a breadcrumb, then, only for a project with a key, turns
 * off interaction on the fragment view and shows the sheet for that key.
 */
package app.main.handlers

import app.project.sync.Project
import com.bratavan.prisma.MainActivity
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class AddItemFunction(private val activity: MainActivity) : (Project) -> Boolean
{
    override fun invoke(project: Project): Boolean
    {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("add item button clicked").setCategory("app").build())
        val key = project.key
        if (key != null)
        {
            activity.fragmentView.userInteractionEnabled = false
            MainActivity.showSheet(activity, key)
            return true
        }

        // Without a key nothing changes and false is returned.
        return false
    }
}
