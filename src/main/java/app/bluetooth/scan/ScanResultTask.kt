package app.bluetooth.scan

import android.bluetooth.le.ScanResult
import b.s.N

class ScanResultTask(
    private val owner: ScanCallbackHandler,
    private val result: ScanResult
) : Runnable {
    override fun run() {
        N.a()

        val scanner = owner.owner

        scanner.onDeviceFound(result.device, result.rssi)
    }
}
