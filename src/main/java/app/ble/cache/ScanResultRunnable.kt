/*
 * Main-thread step that hands a single scan result's device and RSSI to
 * BleDriver.onDeviceDiscovered.
 */
package app.ble.cache

import android.bluetooth.le.ScanResult
import app.util.AndroidUtils

class ScanResultRunnable(val callback: BleScanCallback,
                         private val result: ScanResult) : Runnable {
    override fun run() {
        AndroidUtils.assertMainThread()
        callback.driver.onDeviceDiscovered(result.device, result.rssi)
    }
}
