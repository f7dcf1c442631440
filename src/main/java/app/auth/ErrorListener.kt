/*
 * Turns any Volley error from the token request into a rejection of the sign-in promise, with the
 * error itself as the exception.
 */
package app.auth

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.impl.DeferredObject

class ErrorListener(private val deferred: DeferredObject<FirebaseUser, Exception, Unit>): Response.ErrorListener {

	override fun onErrorResponse(error: VolleyError?) {
		// a NetworkError is retried by FirebaseSync.retry, any other fails the sign-in
		deferred.reject(error)
	}

}
