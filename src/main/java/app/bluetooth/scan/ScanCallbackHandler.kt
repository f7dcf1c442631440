/*
 * Receives BLE scan callbacks from whatever thread delivers them and forwards each one to the
 * owner's main handler. As a result, all scanner and device state is changed on the main thread
 * only.
 */
package app.bluetooth.scan

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

class ScanCallbackHandler(
    val owner: BluetoothScanner
) : ScanCallback() {
    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        owner.mainHandler.post(
            ScanBatchTask(this, results)
        )
    }

    override fun onScanFailed(errorCode: Int) {
        owner.mainHandler.post(ScanFailedTask(this, errorCode))
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        owner.mainHandler.post(
            ScanResultTask(this, result)
        )
    }
}
