package app.auth

/**
 * Posted to the main looper; resolves the delay promise with Unit when it fires.
 */
internal class ResolveRunnable(private val promise: g.a.a.e_2<Unit, Exception, Unit>) : Runnable {
    override fun run() {
        promise.c(Unit)
    }
}
