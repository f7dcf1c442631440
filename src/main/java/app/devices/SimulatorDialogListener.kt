/*
 * When the demo-device dialog is confirmed, closes the devices screen through its parent
 * navigation fragment, and does nothing without one.
 */
package app.devices

import android.content.DialogInterface
import app.navigation.NavigationFragment

class SimulatorDialogListener(private val fragment: DevicesFragment) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface?, which: Int) {
		val parent = NavigationFragment.findParent(fragment)
		parent?.popFragment(true)
	}
}
