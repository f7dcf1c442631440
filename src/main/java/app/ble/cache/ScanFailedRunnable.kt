package app.ble.cache

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Context
import e.a.c_2
import e.a.h.a_2

class ScanFailedRunnable(val scanner: BleScanCallback,
                         private val errorCode: Int) : Runnable {
    override fun run() {
        c_2.a().a(a_2(null, null, null, "scan failed: $errorCode", "scan", null))
        // Only a registration failure marks the Bluetooth state dirty and disables the adapter;
        // every other code is only logged.
        if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            val v = scanner.driver
            v.bluetoothStateDirty = true
            val service = v.context.getSystemService(Context.BLUETOOTH_SERVICE)
            if (service is BluetoothManager) {
                // The adapter can be null on hardware without Bluetooth, hence the safe call.
                service.adapter?.disable()
            }
        }

    }
}
