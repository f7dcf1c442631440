package app.ble.cache

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.util.ThreadUtils
import e.a.c_2
import e.a.h.a_2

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
        // Requires the main thread, since scanner state below is changed without locking.
        ThreadUtils.assertMainThread()
        // A missing state extra gives BluetoothAdapter.ERROR, which matches no branch and is
        // ignored.
        when (intent.getIntExtra(
            BluetoothAdapter.EXTRA_STATE,
            BluetoothAdapter.ERROR
        )) {
            BluetoothAdapter.STATE_TURNING_ON -> {
                c_2.a().a( a_2(null, null, null,
                            "bluetooth turning on",
                            "scan",
                            null ))
            }
            BluetoothAdapter.STATE_ON -> {
                c_2.a().a( a_2(null, null, null,
                    "bluetooth on",
                    "scan",
                    null ))

                //resume scanning
                scanner.startScan2()
            }
            BluetoothAdapter.STATE_TURNING_OFF -> {
                c_2.a().a(a_2(null, null, null, "bluetooth turning off", "scan", null ))

            }
            BluetoothAdapter.STATE_OFF -> {
                c_2.a().a( a_2(null, null, null,
                    "bluetooth off",
                    "scan",
                    null
                )
                )
                // The LE scanner is cleared while the adapter is off.
                scanner.leScanner = null

                val serviceName = scanner.serviceName
                // The flag is cleared before enable() so that the next STATE_OFF does not turn
                // Bluetooth on again.
                if ( scanner.restartPending ) {
                    scanner.restartPending = false
                    c_2.a().a( a_2(null, null, null,
                        "bluetooth recover => back on",
                        "scan",
                        null
                    )
                    )
                    (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.enable()
                }

                // Called whether or not a restart was pending.
                scanner.listener?.onScanStarted()
            }
        }
    }
}
