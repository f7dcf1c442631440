/*
 * Handles Bluetooth adapter broadcasts on the main thread. Every state change records a "scan"
 * breadcrumb. STATE_ON asks the driver to start scanning if needed, and STATE_OFF drops the
 * driver's LE scanner. If the driver's bluetoothStateDirty flag is set at STATE_OFF, the flag is
 * cleared and the adapter is enabled again.
 */
package app.ble.cache

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.AndroidUtils
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

/**
 * Reacts to Bluetooth adapter state changes: scanning starts again once Bluetooth is on, and if a restart
 * is pending, Bluetooth is turned back on after it went off.
 */
class BluetoothStateReceiver(val scanner: BleDriver) :
    BroadcastReceiver() {

    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        AndroidUtils.assertMainThread()
        // An intent without EXTRA_STATE yields BluetoothAdapter.ERROR, which matches no branch, so
        // nothing happens.
        when (intent.getIntExtra(
            BluetoothAdapter.EXTRA_STATE,
            BluetoothAdapter.ERROR
        )) {
            BluetoothAdapter.STATE_TURNING_ON -> {
                Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("bluetooth turning on").setCategory("scan").build())
            }
            BluetoothAdapter.STATE_ON -> {
                Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("bluetooth on").setCategory("scan").build())

                //resume scanning
                scanner.startScanIfNeeded()
            }
            BluetoothAdapter.STATE_TURNING_OFF -> {
                Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("bluetooth turning off").setCategory("scan").build())

            }
            BluetoothAdapter.STATE_OFF -> {
                Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("bluetooth off").setCategory("scan").build())
                // Cleared on every STATE_OFF, before the dirty check runs.
                scanner.leScanner = null

                if ( scanner.bluetoothStateDirty ) {
                    // The flag is reset before enable() is called, so a later STATE_OFF re-enables
                    // only if the flag is set again.
                    scanner.bluetoothStateDirty = false
                    Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("bluetooth recover => back on").setCategory("scan").build())
                    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.enable()
                }

                // Runs after leScanner is cleared and any re-enable is requested, and is skipped
                // when no listener is set.
                scanner.listener?.onScanStateChanged()
            }
        }
    }
}
