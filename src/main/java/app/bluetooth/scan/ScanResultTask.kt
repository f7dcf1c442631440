package app.bluetooth.scan

import android.bluetooth.le.ScanResult
import common.util.Utils

class ScanResultTask(
    private val owner: ScanCallbackHandler,
    private val result: ScanResult
) : Runnable {
    override fun run() {
        Utils.assertMainThread()

        val owner = owner.owner

        owner.onDeviceFound(result.device, result.rssi)
    }
}
