/*
 * Resolves the rationale listener's deferred once the repeated permission request succeeds,
 * ignoring the result value.
 */
package app.navigation

import org.jdeferred.DoneCallback

class PermissionGrantedCallback<D>(val owner: PermissionRationaleClickListener) : DoneCallback<D> {
    override fun onDone(result: D) {
        owner.deferred.resolve(Unit)
    }
}
