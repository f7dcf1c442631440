/*
 * Links ScanFragment to the DeviceScanner service. On connect it stores the scanner, registers the
 * fragment as a listener and refreshes the fragment's views from the scanner's state. On
 * disconnect it clears those references.
 */
package app.devices

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import com.bratavan.scan.device.DeviceScanner

/**
 * Connects ScanFragment to DeviceScanner. On connect it hands the scanner to the status view and
 * refreshes every scan view.
 */
class ScanServiceConnection internal constructor(private val fragment: ScanFragment) : ServiceConnection {

	override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
		// The binder must be DeviceScanner's LocalBinder, or the cast throws.
		fragment.scanner = (service as DeviceScanner.LocalBinder).scanner
		// Registers the fragment so it receives the scanner's events.
		fragment.scanner?.addListener(fragment)
		fragment.deviceStatusView.setDeviceScanner(fragment.scanner)
		// The views are refreshed only after the scanner is stored, so they read its state.
		fragment.updateScanButton()
		fragment.updateNoDeviceView()
		fragment.updateDeviceInfo()
		// Location permission is requested here only when the scanner already has a preferred
		// device.
		if (fragment.scanner?.hasPreferredDevice() == true)
			fragment.requestLocationPermission()
		// Called last, after every other view has been updated.
		fragment.updateEmptyView(false)
	}

	override fun onServiceDisconnected(name: ComponentName?) {
		// The status view drops its scanner before the fragment's reference is cleared.
		fragment.deviceStatusView.setDeviceScanner(null)
		// Only the reference is cleared here. The fragment's listener registration is left as it
		// is.
		fragment.scanner = null
	}
}
