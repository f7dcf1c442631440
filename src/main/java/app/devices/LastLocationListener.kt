/*
 * Turns the Play services task's completion into a resolved promise, so callers always get a
 * location or null and never a failure.
 */
package app.devices

import android.location.Location
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import org.jdeferred2.android.AndroidDeferredObject

/**
 * Resumes the continuation with the task's result when it succeeded, otherwise with null. No error
 * reaches it here.
 */
class LastLocationListener(private val deferred: AndroidDeferredObject<Location?, Throwable, Unit>) : OnCompleteListener<Location> {
	override fun onComplete(result: Task<Location>) {
		if (result.isSuccessful) {
			// A successful task can still carry a null location, and that null is passed on as it
			// is.
			deferred.resolve(result.result)
		} else {
			// Callers cannot tell a failed lookup from a missing location.
			deferred.resolve(null)
		}
	}
}
