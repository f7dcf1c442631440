// Stand-in for jdeferred 2's Android deferred manager (org.jdeferred2.android is not served): a
// jdeferred 2 DefaultDeferredManager whose combined promise (the two-promise `when` the app calls)
// calls back on the main thread, as AndroidDeferredObject does.
package org.jdeferred2.android

import org.jdeferred2.Promise
import org.jdeferred2.impl.DefaultDeferredManager
import org.jdeferred2.multiple.MasterProgress
import org.jdeferred2.multiple.MultipleResults2
import org.jdeferred2.multiple.OneReject

class AndroidDeferredManager : DefaultDeferredManager() {

    override fun <F, V1, V2> `when`(
        promiseV1: Promise<V1, *, *>,
        promiseV2: Promise<V2, *, *>
    ): Promise<MultipleResults2<V1, V2>, OneReject<F>, MasterProgress> {
        val deferred = AndroidDeferredObject<MultipleResults2<V1, V2>, OneReject<F>, MasterProgress>()
        super.`when`<F, V1, V2>(promiseV1, promiseV2)
            .done { deferred.resolve(it) }.fail { deferred.reject(it) }.progress { deferred.notify(it) }
        return deferred.promise()
    }
}
