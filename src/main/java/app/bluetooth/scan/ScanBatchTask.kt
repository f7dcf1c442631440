/*
 * Takes a batch of scan results and posts each one as its own ScanResultTask on the main handler.
 * A null batch posts nothing.
 */
package app.bluetooth.scan

import android.bluetooth.le.ScanResult

class ScanBatchTask(
    private val owner: ScanCallbackHandler,
    private val results: List<ScanResult>?
) : Runnable {
    override fun run() {
        for (result in results ?: return) {
            owner.owner.mainHandler.post(
                ScanResultTask(owner, result)
            )
        }
    }
}
