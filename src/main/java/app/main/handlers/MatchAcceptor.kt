package app.main.handlers

import app.auth.FirebaseSync
import app.color.contrast.ColorMatch
import app.navigation.BottomSheetPresenter
import app.project.sync.Project
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import kotlin.jvm.internal.Ref
import app.util.asV2
import com.google.firebase.auth.FirebaseUser
import org.jdeferred2.android.AndroidDeferredManager

/// Stores an accepted color match in its project and collapses the sheet.
class MatchAcceptor(
    private val projectId: String,
    private val sheetHolder: Ref.ObjectRef<BottomSheetPresenter?>
) : (ColorMatch) -> Boolean
{
    // Returns true right away; the project is updated later, only once both promises resolve.
    override fun invoke(match: ColorMatch): Boolean
    {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("accept match").setCategory("app").build())
        
        // wait for both the signed-in user and the project, then add the match
        val deferredManager = AndroidDeferredManager()
        val users = FirebaseSync.instance.authPromise
        val projects = Project.fetch(projectId)
        // The order of the `when` arguments sets the indices the callback reads: user first,
        // project second.
        deferredManager
            .`when`<Any, FirebaseUser, Project>(users.asV2(), projects.asV2())
            .done(ProjectCreateCallback<Any?>(projectId, match))
        
        // collapse the sheet
        sheetHolder.element?.setExpanded(false)
        return true
    }
}
