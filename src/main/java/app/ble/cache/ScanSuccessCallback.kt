package app.ble.cache

import org.jdeferred2.DoneCallback

internal class ScanSuccessCallback(private val owner: SubscribeTask) : DoneCallback<Unit> {
    override fun onDone(o: Unit) {
        owner.deferred.resolve(o)
        // The queue entry is removed before processQueue, so the next queued task is the one
        // processed.
        owner.cache.pendingQueue.remove()
        owner.cache.processQueue()
    }
}
