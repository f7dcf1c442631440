/*
 * Rejects the rationale listener's deferred when the repeated permission request fails, whatever
 * the failure value.
 */
package app.navigation

import org.jdeferred.FailCallback

class PermissionDeniedCallback<F>(val owner: PermissionRationaleClickListener) : FailCallback<F> {
    override fun onFail(result: F) {
        owner.deferred.reject(Unit)
    }
}
