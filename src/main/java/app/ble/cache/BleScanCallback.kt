/*
 * Receives LE scan callbacks and posts each one, as a runnable, to the driver's main-looper
 * handler, so results and failures reach BleDriver on the main thread.
 */
package app.ble.cache

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class BleScanCallback(val driver: BleDriver) : ScanCallback() {

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        driver.handler.post(ScanResultDispatcher(this, results))
    }

    override fun onScanFailed(errorCode: Int) {
        driver.handler.post(ScanFailedRunnable(this, errorCode))
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        driver.handler.post(ScanResultRunnable(this, result))
    }
}
