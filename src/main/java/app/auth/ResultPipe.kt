package app.auth

/**
 * Passes a successful result through unchanged as an already-resolved promise.
 */
internal object ResultPipe: g.a.k<Any?, Any?, Exception, Unit> {
    override fun a(result: Any?): g.a.r<Any?, Exception, Unit> {
        val deferred: g.a.b.m<Any?, Exception, Unit> = g.a.a.e_2()
        deferred.c(result)
        return deferred
    }
}
