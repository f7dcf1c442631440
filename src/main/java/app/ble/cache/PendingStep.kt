/*
 * Each progress notice from the master promise gets a new deferred that nothing settles, so
 * progress events pass nothing further down the chain.
 */
package app.ble.cache

import app.scan.device.DeviceError
import org.jdeferred.ProgressPipe
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject
import org.jdeferred.multiple.MasterProgress

object PendingStep : ProgressPipe<MasterProgress, List<DoubleArray>, DeviceError, Unit> {

    override fun pipeProgress(ignored: MasterProgress?): Promise<List<DoubleArray>, DeviceError, Unit> {
        val deferred = AndroidDeferredObject<List<DoubleArray>, DeviceError, Unit>()

        // The deferred is never resolved
        return deferred
    }
}
