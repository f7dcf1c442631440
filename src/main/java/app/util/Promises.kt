package app.util

/*
 * The app uses jdeferred 1 (org.jdeferred) and 2 (org.jdeferred2) side by side. Where one promise
 * chain passes from one to the other, these hand the outcome on to a promise of the other kind.
 */

fun <D, F, P> org.jdeferred.Promise<D, F, P>.asV2(): org.jdeferred2.Promise<D, F, P> {
    val deferred = org.jdeferred2.impl.DeferredObject<D, F, P>()
    done { deferred.resolve(it) }.fail { deferred.reject(it) }
    return deferred.promise()
}

fun <D, F, P> org.jdeferred2.Promise<D, F, P>.asV1(): org.jdeferred.Promise<D, F, P> {
    val deferred = org.jdeferred.impl.DeferredObject<D, F, P>()
    done { deferred.resolve(it) }.fail { deferred.reject(it) }
    return deferred.promise()
}
