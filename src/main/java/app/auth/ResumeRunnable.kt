package app.auth

import g.a.a.e_2

/**
 * Resumes continuation with the fixed value on whichever thread runs it.
 */
class ResumeRunnable(private val continuation: e_2<*, *, *>, private val value: Any) : Runnable {
    override fun run() {
        continuation.resume(value)
    }
}
