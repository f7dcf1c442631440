/*
 * Receives the sign-in function's JSON answer and, when it carries a string token, signs in with
 * it; the listener it registers settles the shared deferred.
 */
package app.auth

import com.android.volley.ParseError
import com.android.volley.Response
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.impl.DeferredObject
import org.json.JSONObject

class TokenResponseHandler(val tokenRequest: TokenRequestAction,
	val deferred: DeferredObject<FirebaseUser, Exception, Unit>): Response.Listener<JSONObject> {

	override fun  onResponse(response: JSONObject?) {
		// A token that is absent or not a string counts as missing.
		val token = response!!.opt("token") as? String
		if (token != null) {
			tokenRequest.auth.signInWithCustomToken(token).addOnCompleteListener(AuthTaskListener(this@TokenResponseHandler))
		} else {
			// an answer without a token fails the sign-in
			deferred.reject(ParseError())
		}
	}

}
