/*
 * Handles the positive button of a permission rationale dialog by requesting the permission again.
 * The outcome is forwarded to the deferred the original caller already holds.
 */
package app.navigation

import android.content.DialogInterface
import org.jdeferred.android.AndroidDeferredObject

class PermissionRationaleClickListener(
    val activity: PermissionActivity,
    val permission: String,
    val deferred: AndroidDeferredObject<Unit, Unit, Unit>
) : DialogInterface.OnClickListener {
    /**
     * The rationale is passed as null so the request goes straight to the system prompt instead of
     * showing the explanation again.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Request permission
        activity.requestPermission(permission, null)
            .done(PermissionGrantedCallback(this))
            .fail(PermissionDeniedCallback(this))
    }
}
