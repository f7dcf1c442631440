package app.auth

import g.a.a.e_2
import org.jdeferred.DoneCallback

/**
 * Ignores the promise result and resumes continuation with the value given at construction.
 */
class ResumeOnDone<P>(
        private val continuation: e_2<*, *, *>,
        private val value: Any) : DoneCallback<P>{

    override fun onDone(result: P) {
        continuation.resume(value)
    }
}
