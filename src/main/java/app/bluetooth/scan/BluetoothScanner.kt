/*
 * Implements the DeviceDriver contract over Bluetooth LE. It keeps a count of scan requests, runs
 * one platform scan while that count is positive, and turns found Bluetooth devices into NixDevice
 * wrappers when their name matches an ObservationSource display name. Scan results flow through
 * scanCallback into onDeviceFound and on to the single listener. Connecting builds the native
 * sensor object, arms a timeout task and chains ready, fail and done listeners on one activation
 * deferred. Most entry points assert the main thread, and the mutable fields are not synchronized.
 */
package app.bluetooth.scan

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
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder

class BluetoothScanner(val context: Context) : DeviceDriver {
    val tag = "NixService"
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The same instance is passed to both startScan and stopScan, because the platform identifies
     * the scan to stop by its callback object.
     */
    val scanCallback = ScanCallbackHandler(this)
    /**
     * Registered for ACTION_STATE_CHANGED on the first startScan and unregistered when the last
     * request is dropped.
     */
    val stateReceiver = AdapterStateReceiver(this)

    /**
     * Number of startScan calls not yet balanced by stopScan. For example, two starts and one stop
     * leave 1, so the scan keeps running.
     */
    var scanCount = 0
    var listener: TransportListener? = null
    /**
     * Non-null only while a scan started here is running, so it doubles as the "scan running"
     * flag.
     */
    var scanner: BluetoothLeScanner? = null
    /**
     * Guards against registering the receiver twice, and against unregistering a receiver that is
     * not registered, which throws.
     */
    var receiverRegistered = false
    var bluetoothStateDirty = false

    /**
     * Only devices whose name equals some ObservationSource displayName become a NixDevice, and
     * all others yield null. A missing rssi is stored as 0.
     */
    private fun buildDevice(device: BluetoothDevice, rssi: Int?): NixDevice? {
        val model = ObservationSource.values().find { it.displayName == device.name }
        return model?.let {
            NixDevice(context, device, it, rssi ?: 0)
        }
    }

    fun onDeviceFound(device: BluetoothDevice, rssi: Int?) {
        AndroidUtils.assertMainThread()
        // Unmatched devices, or a missing listener, mean the result is dropped silently.
        buildDevice(device, rssi)?.let { listener?.onDeviceFound(this, it) }
    }

    /**
     * Starts a Bluetooth LE scan if scanning was requested and no scan is running yet.
     * Scan results are handled by ScanCallbackHandler.
     */
    fun startScanIfNeeded() {
        // Both conditions must hold: a scan was requested and none is running. This makes repeated
        // calls harmless.
        if (scanCount > 0 && scanner == null) {
            // If permission is missing, the method returns with scanCount still raised and scanner
            // still null, so a later call can still start the scan.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("no bluetooth permission").setCategory("scan").build())
                return
            }

            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            // bluetoothLeScanner is null while Bluetooth is off, so this also covers a disabled
            // adapter.
            if (manager == null || adapter == null || adapter.bluetoothLeScanner == null) {
                Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("no bluetooth adapter discovered").setCategory("scan").build())
                return
            }

            val builder = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)

            // setCallbackType exists only from API 23, so older devices keep the builder default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            }

            val settings = builder.build()

            val leScanner = adapter.bluetoothLeScanner
            // Null filters mean every advertisement is reported. Narrowing happens afterwards in
            // buildDevice by name.
            leScanner.startScan(null, settings, scanCallback)

            // Check already connected devices
            val connected = manager.getConnectedDevices(BluetoothProfile.GATT)
            // Peripherals already connected over GATT are reported right away with rssi 0, since
            // the scan alone may not report them.
            for (device in connected) {
                onDeviceFound(device, 0)
            }

            // Assigned only after startScan succeeded, so an early return above leaves scanning
            // retryable.
            scanner = leScanner
            listener?.onScanStateChanged()
        }
    }

    /**
     * Adds one scan request and starts scanning if no scan is running yet.
     */
    override fun startScan() {
        AndroidUtils.assertMainThread()

        if (!receiverRegistered) {
            receiverRegistered = true
            context.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        }

        // Incremented before startScanIfNeeded, which only acts when the count is above zero.
        scanCount++
        startScanIfNeeded()
    }

    /**
     * Drops one scan request. The scan is stopped once no request is left.
     */
    override fun stopScan() {
        AndroidUtils.assertMainThread()
        scanCount--
        if (scanCount > 0) {
            // Other requests are still outstanding, so the scan and the receiver stay active.
            return
        }

        scanner?.let { scanner ->
            try {
                // BluetoothLeScanner throws IllegalStateException when the adapter is already off.
                // The scan is treated as ended either way.
                scanner.stopScan(scanCallback)
            } catch (e: IllegalStateException) {
            }
            // Cleared so that the next startScan starts a fresh platform scan.
            this.scanner = null
            listener?.onScanStateChanged()
        }

        if (receiverRegistered) {
            receiverRegistered = false
            context.unregisterReceiver(stateReceiver)
        }
    }

    /**
     * Sets the listener for device changes.
     *
     * @param listener listener to set
     */
    override fun addListener(listener: TransportListener) {
        AndroidUtils.assertMainThread()
        // Only one listener is kept, and a second call replaces the first.
        this.listener = listener
    }

    /**
     * Disconnects the given device
     *
     * @param device device to disconnect
     */
    override fun disconnect(scope: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>? =
        (device as? NixDevice)?.close()

    /**
     * Connects the given device. If the device is not disconnected, the returned promise
     * is rejected with DeviceError.AlreadyConnected.
     */
    override fun connect(scope: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>? {
        AndroidUtils.assertMainThread()
        // Devices that are not a NixDevice from this driver yield null instead of a promise.
        return (device as? NixDevice)?.run {
            if (state != DeviceState.Disconnected) {
                // An already rejected promise is returned, and the device state is left untouched.
                return AndroidDeferredObject<Unit, DeviceError, Unit>().reject(DeviceError.AlreadyConnected)
            }

            // The state becomes Connecting before the native device is created, so a second
            // connect call is rejected from this point on.
            updateState(DeviceState.Connecting)

            // TaskScope.delayed gets the scope and 15000. Its task's completion drives
            // ConnectTimeoutListener, and done is handed to ConnectDoneListener.
            val (done, task) = TaskScope.delayed(scope, 15000)

            val activateDeferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
            // The fully qualified class is the native sensor, not this package's NixDevice. It
            // receives the wrapped BluetoothDevice and the wrapper itself.
            nativeDevice = app.sensor.ble.NixDevice(context, this.device, this)
            nativeDevice?.setColorCompensation(true)
            nativeDevice?.ambientThreshold = 1

            // Kept on the wrapper so that code holding the device can resolve or reject the
            // pending activation.
            this.activationDeferred = activateDeferred
            task.done.asV2().done(ConnectTimeoutListener(this, activateDeferred))

            // Ready once the device is authorised and has blinked; the timeout closes the native
            // device, which ends Disconnected, so connect can be tried again.
            activateDeferred.done(ReadyListener(this))
                .fail(ConnectFailListener(this))
                .always(ConnectDoneListener(this, done))

            // The deferred itself is returned as the promise, so callers see its resolve or reject
            // directly.
            activateDeferred
        }
    }

    override fun findDevice(identifier: String): Device? {
        AndroidUtils.assertMainThread()
        Sentry.getContext().recordBreadcrumb(BreadcrumbBuilder().setMessage("try retrieve device").setCategory("scan").build())
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter

        // getRemoteDevice throws for a malformed address, so anything that is not a valid
        // Bluetooth address yields null here. A valid address still yields null unless the device
        // name matches a known model.
        return if (BluetoothAdapter.checkBluetoothAddress(identifier)) {
            val device = adapter?.getRemoteDevice(identifier)
            device?.let { buildDevice(it, null) }
        } else {
            null
        }
    }
}
