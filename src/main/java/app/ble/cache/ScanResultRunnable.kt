package app.ble.cache

import android.bluetooth.le.ScanResult
import app.util.AndroidUtils

class ScanResultRunnable(val scanner: BleScanCallback,
                         private val result: ScanResult) : Runnable {
    /**
     * Runs on the driver's main-looper handler, not on the scan callback thread.
     */
    override fun run() {
        AndroidUtils.assertMainThread()
        scanner.driver.onDeviceDiscovered(result.device, result.rssi)
    }
}
