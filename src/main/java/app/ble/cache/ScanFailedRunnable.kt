/*
 * Runs on the main thread after a scan failure. It logs the error code as a breadcrumb and handles
 * only the case where the app could not register for scanning.
 */
package app.ble.cache

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Context
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class ScanFailedRunnable(val callback: BleScanCallback,
                         private val errorCode: Int) : Runnable {
    override fun run() {
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("scan failed: $errorCode").setCategory("scan").build())
        // On a registration failure it marks the driver's Bluetooth state dirty and turns the
        // adapter off; other error codes are only logged.
        if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            val driver = callback.driver
            driver.bluetoothStateDirty = true
            val service = driver.context.getSystemService(Context.BLUETOOTH_SERVICE)
            if (service is BluetoothManager) {
                service.adapter?.disable()
            }
        }

    }
}
