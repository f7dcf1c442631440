package app.auth

internal class RetryOnFailurePipe<T>(
    val firebase: FirebaseSync,
    val delayMillis: Long,
    val factory: () -> g.a.r<T, Exception, Unit>
): g.a.n<Exception, T, Exception, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun a(result: Exception?): g.a.r<T, Exception, Unit> {
        val r0 = result
        // Only these two exception types are retried after delayMillis; any other failure rejects
        // at once with the same exception.
        return if (r0 is c.e.b.f_2 || r0 is c.a.b.l) {
            (firebase.createDelayPromise( delayMillis ) as g.a.b.i<Unit, Exception, Unit>)
                .a( RetryPipe( this ) )
        } else {
            val deferred = g.a.a.e_2<T, Exception, Unit>()
            deferred.b(r0)
            deferred
        }
    }
}
