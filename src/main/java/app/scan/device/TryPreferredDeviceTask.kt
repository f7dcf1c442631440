package app.scan.device

import com.bratavan.scan.device.DeviceScanner

class TryPreferredDeviceTask(private val scanner: DeviceScanner) : Runnable {
    override fun run() {
        // The guard makes the task a no-op once scanning has stopped.
        if (scanner.isRunning) {
            scanner.tryPreferredDevice()
        }
    }
}
