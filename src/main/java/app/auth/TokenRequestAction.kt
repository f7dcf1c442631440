/*
 * Signs in with a custom token. A GET to the sign-in function returns JSON, TokenResponseHandler
 * passes the token to the auth instance, and AuthTaskListener settles the returned promise. Volley
 * errors reject the promise through ErrorListener.
 */
package app.auth

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class TokenRequestAction(val auth: FirebaseAuth): () -> Promise<FirebaseUser, Exception, Unit> {

	override fun invoke(): Promise<FirebaseUser, Exception, Unit> {
		val deferred = DeferredObject<FirebaseUser, Exception, Unit>()
		val request = JsonObjectRequest(Request.Method.GET,
			"https://functions.app-vendor.example/testSignin",
			null,
			TokenResponseHandler(this@TokenRequestAction, deferred),
			ErrorListener(deferred))
		App.requestQueue.add(request)
		return deferred
	}

}
