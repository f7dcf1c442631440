package app.ble.cache

import g.a.i

class ScanSuccessCallback<D>(private val owner: SubscribeTask) : i<D> {
    override fun onDone(o: D) {
        owner.deferred.c(o)
        // The queue entry is removed before processQueue, so the next queued task is the one
        // processed.
        owner.driver.pendingQueue.remove()
        owner.driver.processQueue()
    }
}
