/*
 * On a successful authorization response, clears the rejection flag, stores the request's start
 * time as the last check, and commits synchronously before resolving the promise.
 */
package app.auth

import android.content.SharedPreferences
import com.android.volley.Response
import org.jdeferred.impl.DeferredObject

class AuthorizeCallback<T>(private val prefs: SharedPreferences, private val authorizedCacheKey: String,
	private val authorizationCheckCacheKey: String, private val now: Long,
	private val deferred: DeferredObject<Unit, Unit, Unit>): Response.Listener<Void> {

	override fun  onResponse(response: Void?) {
		prefs.edit()
			.remove(authorizedCacheKey)
			.putLong(authorizationCheckCacheKey, now)
			.commit()
		deferred.resolve(Unit)
	}

}
