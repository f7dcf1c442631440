/*
 * Settles the custom-token sign-in promise: success resolves with the auth object's current user,
 * and failure rejects with the task's exception.
 */
package app.auth

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

class AuthTaskListener(private val handler: TokenResponseHandler): OnCompleteListener<AuthResult> {

	override fun  onComplete(task: Task<AuthResult>) {
		if (task.isSuccessful) {
			handler.deferred.resolve(handler.tokenRequest.auth.currentUser)
			return
		}
		handler.deferred.reject(task.exception)
	}

}
