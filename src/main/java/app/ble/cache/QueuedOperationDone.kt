/*
 * Success path of a queued operation: passes the result to the caller, then starts the next entry.
 */
package app.ble.cache

import org.jdeferred2.DoneCallback

internal class QueuedOperationDone(private val owner: QueuedOperation) : DoneCallback<Unit> {
    override fun onDone(result: Unit) {
        // The caller's promise is resolved before the next operation starts.
        owner.deferred.resolve(result)
        // The queue entry is removed before processQueue, so the next queued task is the one
        // processed.
        owner.device.pendingQueue.remove()
        owner.device.processQueue()
    }
}
