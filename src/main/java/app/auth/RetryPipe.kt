package app.auth

internal class RetryPipe<T>(private val state: RetryOnFailurePipe<T>) : g.a.k<Unit, T, Exception, Unit> {
    /**
     * Runs after the wait and restarts with double the delay: 500, 1000, 2000 ms.
     */
    override fun a(result: Unit?): g.a.r<T, Exception, Unit> {
        val s = state
        return s.firebase.retry(s.factory, s.delayMillis * 2)
    }
}
