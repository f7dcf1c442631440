package app.auth

import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.impl.DeferredObject

@Suppress("UNUSED_PARAMETER")
class ErrorListener(private val deferred: DeferredObject<FirebaseUser, Exception, Unit>): Response.ErrorListener {

	override fun onErrorResponse(error: VolleyError?) {
	}

}
