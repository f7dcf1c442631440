/*
 * Listens for Bluetooth adapter state broadcasts and keeps the owning BluetoothScanner in step
 * with them. Every transition is recorded as a Sentry breadcrumb. Turning off drops the scanner
 * and tells the listener. Turning on asks the owner to start scanning again. When ScanFailedTask
 * has set bluetoothStateDirty, the off broadcast also re-enables the adapter, so a failed scan
 * registration leads to one full off/on cycle.
 */
package app.bluetooth.scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AndroidUtils
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class AdapterStateReceiver(
    private val owner: BluetoothScanner
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AndroidUtils.assertMainThread()

        // If the broadcast carries no state extra, the value falls back to ERROR, which reaches
        // the else branch and is ignored.
        when (
            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        ) {
            BluetoothAdapter.STATE_OFF -> {
                Sentry.getContext().recordBreadcrumb(
                    BreadcrumbBuilder()
                        .setMessage("bluetooth off")
                        .setCategory("scan")
                        .build()
                )

                // Once the adapter is off, the current scanner can no longer be used, so it is
                // cleared and the owner has to build a new one later.
                owner.scanner = null

                // Try to recover?
                if (owner.bluetoothStateDirty) {
                    // The flag is cleared before enable() is called, so each registration failure
                    // triggers only one re-enable. The STATE_ON broadcast that follows then calls
                    // startScanIfNeeded.
                    owner.bluetoothStateDirty = false

                    Sentry.getContext().recordBreadcrumb(
                        BreadcrumbBuilder()
                            .setMessage("bluetooth recover => back on")
                            .setCategory("scan")
                            .build()
                    )

                    (
                            context.getSystemService(Context.BLUETOOTH_SERVICE)
                                    as? BluetoothManager
                            )?.adapter?.enable()
                }

                // The listener is told only after the scanner is cleared and any re-enable has
                // been requested, so it sees the final state.
                owner.listener?.onScanStateChanged()
            }

            BluetoothAdapter.STATE_TURNING_OFF -> {
                Sentry.getContext().recordBreadcrumb(
                    BreadcrumbBuilder()
                        .setMessage("bluetooth turning off")
                        .setCategory("scan")
                        .build()
                )
            }

            BluetoothAdapter.STATE_ON -> {
                Sentry.getContext().recordBreadcrumb(
                    BreadcrumbBuilder().setMessage("bluetooth on").setCategory("scan").build()
                )

                // This path both restarts scanning after a user toggle and completes the recovery
                // cycle started in the STATE_OFF branch.
                owner.startScanIfNeeded()
            }

            BluetoothAdapter.STATE_TURNING_ON -> {
                Sentry.getContext().recordBreadcrumb(
                    BreadcrumbBuilder().setMessage("bluetooth turning on").setCategory("scan").build()
                )
            }

            else -> Unit
        }
    }
}
