/*
 * Runs on the main thread after a scan failure is reported, logging the failure and recording it
 * as a breadcrumb. A registration failure marks the Bluetooth state dirty and disables the
 * adapter. AdapterStateReceiver then sees it turn off and turns it back on.
 */
package app.bluetooth.scan

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.util.Log
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class ScanFailedTask(
    private val owner: ScanCallbackHandler,
    private val errorCode: Int
) : Runnable {
    override fun run() {
        Log.e(owner.owner.tag, "Scan failed: $errorCode")

        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder()
                .setMessage("scan failed: $errorCode")
                .setCategory("scan")
                .build()
        )

        // Try to recover?
        if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            // The flag must be set before disable(), so the receiver sees it when the off
            // broadcast arrives.
            owner.owner.bluetoothStateDirty = true

            (
                    owner.owner.context
                        .getSystemService(Context.BLUETOOTH_SERVICE)
                            as? BluetoothManager
                    )?.adapter?.disable()
        }
    }
}
