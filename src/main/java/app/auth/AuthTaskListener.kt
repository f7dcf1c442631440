package app.auth

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult

class AuthTaskListener(private val handler: TokenResponseHandler): OnCompleteListener<AuthResult> {

	override fun  onComplete(task: Task<AuthResult>) {
		if (task.isSuccessful) {
			val auth =  handler.tokenRequest.auth
			handler.deferred.resolve(auth.currentUser)
			return
		}
		handler.deferred.reject(task.exception)
	}

}
