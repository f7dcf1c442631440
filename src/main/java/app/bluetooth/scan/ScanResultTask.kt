/*
 * Hands one scan result's device and RSSI to the owner on the main thread, where onDeviceFound
 * runs.
 */
package app.bluetooth.scan

import android.bluetooth.le.ScanResult
import app.util.AndroidUtils

class ScanResultTask(
    private val owner: ScanCallbackHandler,
    private val result: ScanResult
) : Runnable {
    override fun run() {
        AndroidUtils.assertMainThread()

        owner.owner.onDeviceFound(result.device, result.rssi)
    }
}
