package app.devices

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import com.bratavan.scan.device.DeviceScanner

class DevicesServiceConnection(val fragment: DevicesFragment) : ServiceConnection {

	override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
		// This fails fast off the main thread because it writes the adapter and views.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw AssertionError("not in main thread")
		}
		fragment.scanner = (service as DeviceScanner.LocalBinder).scanner
		// Sort before copying, so adapter positions match the indexes of later scanner callbacks.
		fragment.scanner?.sortDevices()
		fragment.scanner?.addListener(fragment)
		fragment.scanner?.devices?.let { fragment.adapter.setDevices(it) }
		val result = fragment.requestLocationPermission()
		// The callback is attached only when the activity can request permissions, and runs on a
		// grant or a refusal alike: it checks the permission itself.
		result?.always { _, _, _ -> BluetoothCheckCallback(this).onDone(Unit) }
	}

	override fun onServiceDisconnected(name: ComponentName?) {
		fragment.scanner = null
	}
}
