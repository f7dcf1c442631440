package app.ble.cache

import android.bluetooth.le.ScanResult

/**
 * Posts each result of a scan batch to the driver's handler.
 */
class ScanResultDispatcher(
    val owner: BleScanCallback,
    val results: List<ScanResult>?
) : Runnable {

    override fun run() {
        // A null batch counts as empty, and each result is posted on its own.
        for (result in results ?: emptyList()) {
            owner.driver.handler.post(ScanResultRunnable(owner, result))
        }
    }
}
