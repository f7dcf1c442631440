/*
 * Starts an anonymous sign-in and returns a promise that SignInListener settles with the signed-in
 * user or with the task's exception.
 */
package app.auth

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class SignInAction(private val auth: FirebaseAuth): () -> Promise<FirebaseUser, Exception, Unit> {

	override fun invoke(): Promise<FirebaseUser, Exception, Unit> {
		val deferred = DeferredObject<FirebaseUser, Exception, Unit>()
		auth.signInAnonymously().addOnCompleteListener(SignInListener(deferred))
		return deferred
	}

}
