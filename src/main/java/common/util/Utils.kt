/*
 * Lets more than one failure path call reject on the same deferred; only the first, made while it
 * is pending, takes effect.
 */
package common.util

import org.jdeferred2.Deferred

object Utils {

    /**
     * Rejects deferred with error unless it is already resolved or rejected.
     */
    fun <F> reject(deferred: Deferred<*, F, *>, error: F) {
        if (deferred.isPending) {
            deferred.reject(error)
        }
    }

}
