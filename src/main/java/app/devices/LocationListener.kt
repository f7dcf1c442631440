package app.devices

import android.location.Location

/**
 * Resumes the continuation with result.b() when result.d() is true, otherwise with null. No error
 * reaches it here.
 */
class LocationListener<TResult>(private val continuation: g.a.a.e_2<Location?, Throwable, Nothing>) : c.e.a.a.n.c_2<Location> {
	override fun a(result: c.e.a.a.n.g_2<Location>) {
		if (result.d()) {
			continuation.c(result.b())
		} else {
			continuation.c(null)
		}
	}
}
