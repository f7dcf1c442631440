/*
 * Selects the demo device and asks the scanner to connect to it, if a scanner is bound.
 */
package app.devices

import android.view.View
import device.connection.DemoDriver

class SimulatorClickListener(private val fragment: DevicesFragment) : View.OnClickListener {
	override fun onClick(v: View?) {
		fragment.selectedDevice = DemoDriver.demoDevice
		fragment.scanner?.connect(DemoDriver.demoDevice, true)
	}
}
