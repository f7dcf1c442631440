/*
 * Shows the scanned devices in a list, or an empty-state panel instead, and binds to the
 * DeviceScanner service while started. Once the service connection hands over the scanner, the
 * fragment listens to it and mirrors each add, remove and change event into the adapter's own copy
 * of the device list, refreshing the empty state after each. Tapping a row connects to that
 * device, or disconnects it if it is already current. The chosen device is kept in selectedDevice
 * so that its disconnect can leave the screen. The service connection sets scanner, and onStop
 * releases the scan, unbinds and clears it.
 */
package app.devices

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.Translation
import app.color.ObservationSource
import app.navigation.NavigationFragment
import app.navigation.PermissionActivity
import app.navigation.UIConfiguration
import app.scan.device.Device
import device.connection.DemoDevice
import com.bratavan.scan.device.DeviceScanner
import com.bratavan.scan.view.NixView
import com.bratavan.scan.view.SignalStrengthView
import org.jdeferred.Promise

class DevicesFragment : Fragment(), DeviceScanner.DeviceListener,
    NavigationFragment.TitleProvider
{
	// Scanner callbacks edit this copy by index, so its order has to match the scanner's list.
	val adapter = DeviceAdapter()

	private lateinit var devicesList: RecyclerView
	private lateinit var emptyView: View
	private lateinit var emptyText: TextView
	private lateinit var emptyProgress: ProgressBar
	// Set by DevicesServiceConnection and cleared in onStop or on service loss, so every use here
	// is null-safe.
	var scanner: DeviceScanner? = null

	private val connection = DevicesServiceConnection(this)
	// The device the user last chose; its disconnect while resumed closes this screen, after a
	// dialog for the demo device.
	var selectedDevice: Device? = null

	override val title: CharSequence
		get() = Translation.translate("Scan_Devices_Title")

	// BIND_AUTO_CREATE starts the scanner service if needed; the matching unbind is in onStop.
	override fun onStart() {
		super.onStart()
		activity!!.bindService(Intent(activity, DeviceScanner::class.java), connection, Context.BIND_AUTO_CREATE)
	}

	override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_devices, parent, false)

		devicesList = view.findViewById(R.id.fragment_devices_list)
		devicesList.adapter = adapter
		devicesList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		devicesList.setBackgroundColor(UIConfiguration.instance.tintHsvColor)

		emptyView = view.findViewById(R.id.fragment_devices_empty)
		emptyText = view.findViewById(R.id.fragment_devices_empty_text)
		emptyProgress = view.findViewById(R.id.fragment_devices_progress)
		emptyView.setBackgroundColor(UIConfiguration.instance.tintHsvColor)

		val simulator = view.findViewById<Button>(R.id.fragment_devices_simulator)
		simulator.setTextColor(UIConfiguration.instance.tintColor)
		simulator.setOnClickListener(SimulatorClickListener(this))

		val itemAnimator = DefaultItemAnimator()
		// With change animations off, the frequent notifyItemChanged calls from onDeviceChanged
		// redraw rows in place.
		itemAnimator.supportsChangeAnimations = false
		devicesList.itemAnimator = itemAnimator

		// No scanner is bound yet, so the panel shows the searching text only if the demo device
		// is simulated, and the Bluetooth notice otherwise.
		updateEmptyState()
		return view
	}

	// The list shows only when scanning is possible (Bluetooth on or demo simulated) and the
	// scanner holds at least one device. Otherwise the panel shows the permission notice first,
	// then the Bluetooth notice, then a searching message with a spinner.
	fun updateEmptyState() {
		// A local copy lets the null check below smart-cast the mutable property.
		val scanner = scanner
		val hasBluetooth = scanner?.isBluetoothEnabled ?: false
		val canScan = hasBluetooth || DemoDevice.isSimulated()
		val hasDevices = canScan && (scanner?.devices?.size ?: 0) > 0
		emptyView.visibility = if (hasDevices) View.GONE else View.VISIBLE
		devicesList.visibility = if (hasDevices) View.VISIBLE else View.GONE

		if (scanner != null && !scanner.hasLocationPermission()) {
			emptyProgress.visibility = View.INVISIBLE
			emptyText.text = Translation.translate("Android_Scan_Scan_Permission_Bluetooth")
		} else if (!canScan) {
			emptyProgress.visibility = View.INVISIBLE
			emptyText.text = Translation.translate("Scan_Devices_Bluetooth_Notification")
		} else {
			emptyProgress.visibility = View.VISIBLE
			val elapsed = scanner?.getScanElapsedTime()
			// An elapsed value of 12001 switches to the longer discovery message, while exactly
			// 12000 still shows the normal one.
			if (elapsed != null && elapsed > 12000) {
				emptyText.text = Translation.translate("Scan_Scan_DeviceDiscover_Long")
			} else {
				emptyText.text = Translation.translate("Scan_Scan_DeviceDiscover")
			}
		}
	}

	// Returns null when the activity is not a PermissionActivity; the connection then attaches no
	// Bluetooth check.
	fun requestLocationPermission(): Promise<Unit, *, *>? {
		val requester = activity as? PermissionActivity
		return requester?.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, "Android_Scan_Scan_Permission_Bluetooth")
	}

	// Releases the scan before unbinding, then stops listening and clears scanner so later code
	// sees no bound scanner.
	override fun onStop() {
		super.onStop()
		scanner?.releaseScan()
		activity!!.unbindService(connection)
		scanner?.removeListener(this)
		scanner = null
	}

	override fun onDeviceConnected(device: Device) {
	}

	// Acts only for the selected device and only while resumed. The demo device gets a dialog
	// whose Continue closes the screen, and any other device closes it at once.
	override fun onDeviceDisconnected(device: Device) {
		if (device == selectedDevice && isResumed) {
			if (device.type === ObservationSource.Demo) {
				context?.let {
					val builder = AlertDialog.Builder(it)
					builder.setTitle(device.type?.localizedName)
					builder.setMessage(Translation.translate("Scan_Scan_SimulatorDevice_Notification"))
					builder.setPositiveButton(Translation.translate("General_Continue"), SimulatorDialogListener(this))
					builder.show()
				}
			} else {
				NavigationFragment.findParent(this)?.popFragment(true)
			}
		}
	}

	// Matches by equals in the adapter copy. An unknown device (-1) skips the row update but still
	// refreshes the empty state.
	override fun onDeviceChanged(device: Device) {
		val index = adapter.devices?.indexOf(device)
		if (index != null && index != -1)
			adapter.notifyItemChanged(index)
		updateEmptyState()
	}

	override fun onDeviceAdded(device: Device, index: Int) {
		adapter.devices?.add(index, device)
		adapter.notifyItemInserted(index)
		updateEmptyState()
	}

	override fun onDevicesRemoved(indexes: List<Int>) {
		// Given ascending indexes, removes from the highest down so earlier removals don't shift
		// later ones. For [1, 3] it removes 3 then 1, whereas ascending order would delete the old
		// item 4 second.
		for (i in indexes.reversed()) {
			adapter.devices?.removeAt(i)
			adapter.notifyItemRemoved(i)
		}
		updateEmptyState()
	}

	override fun onDeviceConnecting(device: Device) {
		// Clearing the selection once another device starts connecting means the old pick's disconnect no
		// longer pops the screen.
		if (selectedDevice !== device)
			selectedDevice = null
	}

	override fun onScanStateChanged() {
		updateEmptyState()
	}

	inner class DeviceAdapter : RecyclerView.Adapter<DeviceViewHolder>() {
		var devices: ArrayList<Device>? = null

		/**
		 * Copies the list, so scanner-side changes reach the adapter only through the listener
		 * callbacks.
		 */
		fun setDevices(devices: List<Device>) {
			this.devices = ArrayList(devices)
			notifyDataSetChanged()
		}

		override fun getItemCount(): Int {
			return devices?.size ?: 0
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
			return DeviceViewHolder(activity!!.layoutInflater.inflate(R.layout.fragment_devices_device, parent, false))
		}

		override fun onBindViewHolder(holder: DeviceViewHolder, i: Int) {
			// Safe to force here because getItemCount is 0 while devices is null.
			val device = devices!![i]
			holder.device = device
			// The tag carries the device type code, or null when the type is unknown.
			holder.itemView.tag = device.type?.code
			holder.signalView.approxDistance = device.rssi
			holder.labelView.text = device.type?.localizedName ?: ""
			holder.statusView.text = device.state?.label ?: ""
			holder.nixView.setAppearanceFromDeviceState(device.state)
		}
	}

	inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val labelView = view.findViewById<TextView>(R.id.fragment_devices_device_label)
		val statusView = view.findViewById<TextView>(R.id.fragment_devices_device_status)
		val signalView = view.findViewById<SignalStrengthView>(R.id.fragment_devices_device_signal_strength)
		val nixView= view.findViewById<NixView>(R.id.fragment_devices_device_nix_view)
		val infoButton = view.findViewById<ImageButton>(R.id.fragment_devices_device_info)
		var device: Device? = null
		val fragment: DevicesFragment
			get() = this@DevicesFragment

		init {
			// Uses the holder's current device, which onBindViewHolder replaces as rows are
			// recycled.
			view.setOnClickListener { device?.let { selectDevice(it) } }
			infoButton.setOnClickListener(ToggleClickListener(1, this))
		}
	}

	// The current device gets disconnected, and any other one becomes the selection and is
	// connected. With scanner null, both calls are skipped, but the selection still changes.
	fun selectDevice(device: Device) {
		if (scanner?.currentDevice == device) {
			scanner?.disconnect(true)
			return
		}
		this.selectedDevice = device
		scanner?.connect(device, true)
	}

}
