/*
 * Once the location permission request settles, calls acquireScan on the fragment's scanner and
 * refreshes the empty state. When the fragment has a context, permission is held and Bluetooth is
 * reported off, it also shows a dialog saying Bluetooth is needed.
 */
package app.devices

import androidx.appcompat.app.AlertDialog
import app.auth.Translation
import org.jdeferred.DoneCallback

class BluetoothCheckCallback(private val connection: DevicesServiceConnection) : DoneCallback<Unit> {
	override fun onDone(result: Unit) {
		val context = connection.fragment.context
		connection.fragment.scanner?.acquireScan()
		connection.fragment.updateEmptyState()
		if (context == null) {
			return
		}
		// A null scanner fails the permission test, so without a bound scanner no dialog appears.
		if (connection.fragment.scanner?.hasLocationPermission() != true || connection.fragment.scanner?.isBluetoothEnabled != false) {
			return
		}

		val builder = AlertDialog.Builder(context)
		builder.setTitle(Translation.translate("Scan_Scan_NoBluetooth"))
		builder.setMessage(Translation.translate("Scan_Devices_Bluetooth_Notification"))
		builder.setPositiveButton(Translation.translate("General_Continue"), null)
		builder.show()
	}
}
