package app.ble.cache

import g.a.l

class ScanFailureCallback<F>(private val owner: SubscribeTask) : l<F> {
    override fun onFail(o: F) {
        // The queue advances on failure too, so one failed task does not hold back later ones.
        owner.deferred.b(o)
        owner.driver.pendingQueue.remove()
        owner.driver.processQueue()
    }
}
