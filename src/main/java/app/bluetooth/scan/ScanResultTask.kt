package app.bluetooth.scan

import android.bluetooth.le.ScanResult
import app.util.AndroidUtils

class ScanResultTask(
    private val owner: ScanCallbackHandler,
    private val result: ScanResult
) : Runnable {
    override fun run() {
        AndroidUtils.assertMainThread()

        val scanner = owner.owner

        scanner.onDeviceFound(result.device, result.rssi)
    }
}
