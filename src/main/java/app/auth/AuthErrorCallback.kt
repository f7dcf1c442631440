/*
 * Handles a failed authorization request, using the cached flag and the server's message to decide
 * whether to let the app through or to record a rejection.
 */
package app.auth

import android.content.SharedPreferences
import org.jdeferred.impl.DeferredObject

class AuthErrorCallback(private val authorized: Boolean, private val prefs: SharedPreferences,
	private val authorizedCacheKey: String, private val authorizationCheckCacheKey: String,
	private val deferred: DeferredObject<Unit, Unit, Unit>): (GsonRequest.ApiError) -> Unit {

	override fun invoke(error: GsonRequest.ApiError) {
		// Without a previous rejection, only a message starting with "not authorized", in any
		// case, leads to a rejection; network failures and other errors resolve.
		if (!authorized) {
			val message = error.message
			if (message == null
								|| !message.startsWith("not authorized", true)) {
				deferred.resolve(Unit)
				return
			}
			prefs.edit()
						.putBoolean(authorizedCacheKey, true)
						.remove(authorizationCheckCacheKey)
						.commit()
		} else {
			prefs.edit()
						.putBoolean(authorizedCacheKey, true)
						.remove(authorizationCheckCacheKey)
						.commit()
		}
		deferred.reject(Unit)
	}

}
