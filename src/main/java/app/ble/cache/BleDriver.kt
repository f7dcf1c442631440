/*
 * Finds and connects Bluetooth LE devices whose advertised name matches an ObservationSource
 * display name, and reports them to a single TransportListener. startScan and stopScan keep a
 * count of scan requests. startScanIfNeeded starts the system LE scan only while that count is
 * positive and no scan is running. stopScan ends the scan and unregisters the Bluetooth state
 * receiver when the count drops to zero. Scan events come back through BleScanCallback, which
 * posts them to handler on the main looper and from there into onDeviceDiscovered.
 */
package app.ble.cache

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import app.auth.TaskScope
import app.color.ObservationSource
import app.scan.device.Device
import app.scan.device.DeviceDriver
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import app.scan.device.TransportListener
import app.util.AndroidUtils
import app.util.asV2
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject

class BleDriver(val context: Context) : DeviceDriver {
    /**
     * Only a NitroNixDevice is handled, by closing it; for any other device type this returns
     * null.
     */
    override fun disconnect(context: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>? {
        when (device) {
            is NitroNixDevice -> {
                return device.close()
            }
        }
        return null
    }

    override fun addListener(listener: TransportListener) {
        AndroidUtils.assertMainThread()
        // Holds one listener; a later call replaces the earlier one.
        this.listener = listener
    }

    /**
     * A Disconnected NitroNixDevice moves to Connecting, connects under a scope labeled
     * "connecting" taken from TaskScope.delayed(context, 15000L), then runs ReadSerialStep. Any
     * other state is rejected at once with AlreadyConnected, and other device types get null.
     */
    override fun connect(context: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>? {
        AndroidUtils.assertMainThread()
        when (device) {
            is NitroNixDevice -> {
                if (device.state == DeviceState.Disconnected) {
                    device.updateState(DeviceState.Connecting)
                    val (done, task) = TaskScope.delayed(context, 15000L)
                    val resultWithCallback =
                            device.device.connect(TaskScope.labeled(task, "connecting"))
                                    .then(ReadSerialStep(device, task))
                    // FailureHandler sees a failure from either the connect or the serial step,
                    // and CallbackRunner runs done whether the chain resolves or rejects.
                    resultWithCallback.fail(FailureHandler(device))
                    resultWithCallback.always(CallbackRunner(done))
                    return resultWithCallback.asV2()
                } else {
                    val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
                    deferred.reject(DeviceError.AlreadyConnected)
                    return deferred
                }
            }
        }
        return null
    }

    fun onDeviceDiscovered(bluetoothDevice: BluetoothDevice, rssi: Int?) {
        AndroidUtils.assertMainThread()
        val device = createBleDevice(bluetoothDevice, rssi)
        // Unrecognised devices, meaning a null name or no matching source, are dropped without
        // reaching the listener.
        if (device != null) {
            listener?.onDeviceFound(this, device)
        }
    }

    fun createBleDevice(bluetoothDevice: BluetoothDevice, rssi: Int?): NitroNixDevice? {
        for (source in ObservationSource.values()) {
            // The first source whose displayName equals the advertised name wins, and a device
            // with no name never matches. Example: a matching name with rssi null gives a device
            // of that source with rssi 0.
            if (bluetoothDevice.name != null && source.displayName == bluetoothDevice.name) {
                return NitroNixDevice(context, bluetoothDevice, source, rssi ?: 0)
            }
        }
        return null
    }

    override fun findDevice(serialNumber: String): Device? {
        AndroidUtils.assertMainThread()
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("try retrieve device").setCategory("scan").build())
        val bluetoothManager: BluetoothManager? =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
        // serialNumber is used as a Bluetooth MAC address. checkBluetoothAddress accepts only six
        // colon-separated upper-case hex pairs, so anything else returns null before
        // getRemoteDevice, which throws on an invalid address.
        if (!BluetoothAdapter.checkBluetoothAddress(serialNumber)) {
            return null
        }
        // The result still goes through createBleDevice, so a device whose name is unknown or
        // matches no source gives null.
        return bluetoothAdapter?.getRemoteDevice(serialNumber)?.let { createBleDevice(it, null) }
    }

    fun startScanIfNeeded() {
        // None of these guards changes pendingScans, so a request that cannot start now stays
        // pending for a later call.
        if (pendingScans <= 0) {
            return
        }
        // A non-null leScanner means a scan is already running, so further start requests only
        // raise the count.
        if (leScanner != null) {
            return
        }
        // Without coarse location permission the request is only logged; pendingScans stays
        // raised, so a later startScanIfNeeded call can still start the scan.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("no bluetooth permission").setCategory("scan").build())
            return
        }
        val bluetoothManager: BluetoothManager? =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        // A missing adapter or LE scanner, for example while Bluetooth is switched off, is logged
        // and leaves the scan pending.
        if (bluetoothAdapter == null || scanner == null) {
            Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("no bluetooth adapter discovered").setCategory("scan").build())
            return
        }
        // Uses low-latency mode with every matching advertisement reported. setCallbackType is
        // applied only from API 23 (M); older versions keep the default.
        val builder = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        val settings =
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        } else {
            builder
        }.build()
        // Null filters mean every advertisement reaches scanCallback, and name matching happens
        // later in createBleDevice.
        scanner.startScan(null, settings, scanCallback)
        // Devices already connected over GATT are reported too, with rssi 0. bluetoothManager is
        // non-null here because the adapter was read from it.
        for (d in bluetoothManager!!.getConnectedDevices(BluetoothProfile.GATT)) {
            onDeviceDiscovered(d, 0)
        }

        // Stored only after the scan has started, so a non-null leScanner marks a running scan.
        leScanner = scanner
        listener?.onScanStateChanged()

    }

    override fun stopScan() {
        AndroidUtils.assertMainThread()
        // Each stopScan balances one startScan, and the system scan stops only when the count
        // reaches zero. Example: two startScan calls then one stopScan leave pendingScans at 1 and
        // the scan running.
        pendingScans -= 1
        val leScanner = leScanner
        if (pendingScans <= 0 && leScanner != null) {
            try {
                leScanner.stopScan(scanCallback)
            } catch (e: IllegalStateException) {
                // leScanner was stopped before
            }
            // Cleared even when stopScan threw, so a later startScanIfNeeded can start again.
            this.leScanner = null
            listener?.onScanStateChanged()
        }
        // The state receiver stays registered while any request is pending, even when no system
        // scan is running.
        if (pendingScans <= 0) {
            if (receiverRegistered) {
                receiverRegistered = false
                context.unregisterReceiver(stateReceiver)
            }
        }

    }

    override fun startScan() {
        AndroidUtils.assertMainThread()
        // receiverRegistered keeps registration to one call, which pairs with the single
        // unregister in stopScan.
        if (!receiverRegistered) {
            receiverRegistered = true
            context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        }
        // The counter is raised before startScanIfNeeded, whose first check needs pendingScans > 0.
        pendingScans += 1
        startScanIfNeeded()
    }

    /**
     * Counts startScan calls minus stopScan calls; a scan is wanted while this is above zero.
     */
    private var pendingScans = 0

    /**
     * The same callback object is passed to startScan and stopScan, because stopScan identifies
     * the scan by its callback.
     */
    private val scanCallback = BleScanCallback(this)

    /**
     * Set while a system scan runs and cleared by stopScan.
     */
    internal var leScanner: BluetoothLeScanner? = null


    /**
     * Main-looper handler that BleScanCallback posts every scan event to, so driver code runs on
     * the main thread.
     */
    val handler = Handler(Looper.getMainLooper())

    private var receiverRegistered = false

    private val stateReceiver = BluetoothStateReceiver(this)
    /**
     * Set by ScanFailedRunnable when scan registration fails and the adapter is turned off.
     */
    var bluetoothStateDirty = false

    /**
     * Receives found devices and scan state changes; set by addListener.
     */
    internal var listener: TransportListener? = null
}
