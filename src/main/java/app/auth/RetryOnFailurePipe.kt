/*
 * Decides whether a failure is retried. Firebase network exceptions and Volley network errors wait
 * delayMillis, then RetryPipe reruns the factory with double the delay. Any other exception, null
 * included, rejects the returned promise with that same value.
 */
package app.auth

import com.android.volley.NetworkError
import com.google.firebase.FirebaseNetworkException
import org.jdeferred.FailPipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

internal class RetryOnFailurePipe<T>(
    val firebase: FirebaseSync,
    val delayMillis: Long,
    val factory: () -> Promise<T, Exception, Unit>
): FailPipe<Exception, T, Exception, Unit> {
    override fun pipeFail(result: Exception?): Promise<T, Exception, Unit> {
        return if (result is FirebaseNetworkException || result is NetworkError) {
            firebase.createDelayPromise( delayMillis )
                .then( RetryPipe( this ) )
        } else {
            val deferred = DeferredObject<T, Exception, Unit>()
            deferred.reject(result)
            deferred
        }
    }
}
