/*
 * Settles the anonymous sign-in promise: success resolves with the user in the task result, and
 * failure rejects with the task's exception.
 */
package app.auth

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.impl.DeferredObject

class SignInListener(private val deferred: DeferredObject<FirebaseUser, Exception, Unit>): OnCompleteListener<AuthResult> {

	override fun  onComplete(task: Task<AuthResult>) {
		if (task.isSuccessful) {
			deferred.resolve(task.result!!.user)
			return
		}
		deferred.reject(task.exception)
	}

}
