/*
 * Runs as a bound Android service that discovers devices through one or more DeviceDriver
 * instances, keeps them in a list ordered by rssi, and manages a single current connection.
 * Drivers report finds through onDeviceFound, which filters and inserts them and may auto-connect
 * to the persisted preferred device, while removeStaleDevices prunes the list and reschedules a
 * five-second handler message. Scanning is reference-counted through acquireScan and releaseScan,
 * and refreshScanState holds one reference while a preferred device is set but not Ready. Connect
 * first disconnects the current device, then chains DelayedConnect, ConnectFlow and ConnectAlways
 * in a child TaskScope whose cancel function disconnect invokes.
 */
package com.bratavan.scan.device

import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import app.auth.TaskScope
import app.color.ObservationSource
import app.devices.ScanConfiguration
import app.scan.device.ConnectAlways
import app.scan.device.ConnectFlow
import app.scan.device.DelayedConnect
import app.scan.device.Device
import app.scan.device.DeviceDriver
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import app.scan.device.DeviceListener as DeviceStateListener
import app.scan.device.DisconnectDone
import app.scan.device.DisconnectFail
import app.scan.device.MessageHandler
import app.scan.device.SignalComparator
import app.scan.device.TryPreferredDeviceTask
import app.scan.device.TransportListener
import app.ble.cache.BleDriver
import app.bluetooth.scan.BluetoothScanner
import device.connection.DemoDevice
import device.connection.DemoDriver
import base.util.ScanUtils
import io.sentry.Sentry
import io.sentry.event.BreadcrumbBuilder
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.LinkedList

class DeviceScanner() : Service(), TransportListener, DeviceStateListener {
    /**
     * Every bind gets the same LocalBinder, which exposes this service instance directly.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * New devices with rssi above nearRange are not added; listed devices with rssi above
     * lostRange are dropped by removeStaleDevices.
     */
    val nearRange = 6.0f
    val lostRange = 10.0f

    private val connectionScope: TaskScope = TaskScope.create()
    private var scanning = false
    private var running = false
    /**
     * Cancels the TaskScope child created by the latest connect; disconnect invokes it before
     * clearing currentDevice.
     */
    private var cancelConnect: (() -> Unit)? = null

    /**
     * Set by startScanning and cleared by stopScanning, so getScanElapsedTime returns null while
     * no scan is active.
     */
    private var scanStartTime: Long? = null
    fun getScanElapsedTime(): Long? {
        val startTime = scanStartTime ?: return null
        return System.currentTimeMillis() - startTime
    }

    /**
     * False when there is no BluetoothManager, the adapter is missing or off, or no LE scanner is
     * available.
     */
    val isBluetoothEnabled: Boolean get() {
        val manager = getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: return false
        return adapter.isEnabled && adapter.bluetoothLeScanner != null
    }

    private val preferenceKey = "preferred_device"

    val staleCheckMessage = 1
    val devices: LinkedList<Device> = LinkedList()
    lateinit var scanners: Array<DeviceDriver>

    var currentDevice: Device? = null
    /**
     * Holds the device that was current when onDestroy ran; onCreate marks it seen and feeds it
     * back through handleDiscoveredDevice.
     */
    private var pendingDevice: Device? = null

    /**
     * Failed connects counted by ConnectFailure since the last successful one.
     */
    var failedConnects = 0

    val isRunning: Boolean
        get() = running

    /**
     * Listed or connected devices; without them ScanFragment offers to find one.
     */
    val hasKnownDevices: Boolean
        get() = devices.isNotEmpty() || currentDevice != null

    /**
     * Counts outstanding acquireScan calls; each acquire needs a matching release.
     */
    private var scanRefCount = 0

    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private val handler = Handler(Looper.getMainLooper(), MessageHandler(this))

    val listeners = HashSet<DeviceListener>()

    /**
     * Replaces any pending scan message with one delivered in five seconds.
     */
    private fun scheduleStaleCheck() {
        // Removing first keeps at most one pending message, so repeated calls postpone the check
        // rather than stack it.
        handler.removeMessages(staleCheckMessage)
        handler.sendEmptyMessageDelayed(staleCheckMessage, 5000)
    }

    fun acquireScan() {
        // Only the 0 to 1 transition starts the drivers.
        scanRefCount++
        if (scanRefCount == 1) startScanning()
    }

    fun releaseScan() {
        // Only the 1 to 0 transition stops the drivers.
        scanRefCount--
        if (scanRefCount == 0) stopScanning()
    }

    fun sortDevices() {
        ScanUtils.sort(devices, SignalComparator)
    }

    fun hasPreferredDevice(): Boolean {
        return preferredAddress != null
    }

    private val binder: LocalBinder = LocalBinder()


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // Must precede handleDiscoveredDevice and refreshScanState, since connect rejects and
        // refreshScanState takes no scan reference while running is false.
        running = true
        if (scanRefCount > 0) {
            startScanning()
        }
        removeStaleDevices()
        if (pendingDevice != null) {
            pendingDevice?.markSeen()
            handleDiscoveredDevice(pendingDevice!!)
            pendingDevice = null
        }
        refreshScanState()
        handler.postDelayed(TryPreferredDeviceTask(this), 100)
        scheduleStaleCheck()
    }

    override fun onDestroy() {
        super.onDestroy()
        // With running cleared, later driver callbacks are ignored by onDeviceFound.
        handler.removeMessages(staleCheckMessage)
        running = false
        if (currentDevice != null) {
            pendingDevice = currentDevice
            // false keeps the stored preferred address so the device can be auto-connected again.
            disconnect(false)
        }
        if (scanRefCount > 0) {
            stopScanning()
        }
    }

    fun startScanning() {
        scanStartTime = System.currentTimeMillis()
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("start scanning").setCategory("scan").build()
        )
        for (scanner in scanners) scanner.startScan()
    }

    private fun handleDiscoveredDevice(device: Device) {
        var device = device
        // An entry found via Device equality is updated in place, skipping the range and type
        // filters.
        var deviceIndex = devices.indexOf(device)
        if (deviceIndex != -1) {
            devices[deviceIndex].updateFrom(device)
        } else {
            if (device.rssi > this.nearRange) {
                return
            }
            // A null or empty type list means no type restriction.
            if (ScanConfiguration.instance.limitDeviceTypes?.isNotEmpty() == true) {
                if (!ScanConfiguration.instance.limitDeviceTypes!!.contains(device.type.code)) return
            }
            // Matching currentDevice by name reuses that object, so the list and currentDevice
            // share one instance.
            if (currentDevice?.name == device.name) {
                val current = currentDevice!!
                current.updateFrom(device)
                device = current
            }
            // Inserts before the first entry with a larger rssi, keeping the list ascending; with
            // rssi 1, 3, 5 a new 4 lands at index 2 and a new 7 is appended at 3.
            deviceIndex = devices.size
            var i = 0
            for (other in devices) {
                if (device.rssi < other.rssi) {
                    deviceIndex = i
                    break
                }
                i++
            }
            devices.add(deviceIndex, device)
            device.addListener(this)
            for (listener in listeners) listener.onDeviceAdded(device, deviceIndex)
        }
        // deviceIndex points at the existing or inserted entry; passing false to connect leaves
        // the stored preference unchanged.
        if (device.name == this.preferredAddress && currentDevice == null) {
            connect(devices[deviceIndex], false)
        }
    }

    fun removeStaleDevices() {
        val now = Date().time
        val remove = ArrayList<Int>()
        var index = 0
        var staleCurrent = false
        for (device in devices) {
            // Ready devices go stale after 20 s unseen, others after 60 s; any rssi above
            // lostRange removes a device regardless of age.
            val ready = device.state == DeviceState.Ready
            var tooOld = !ready && now - device.lastSeen.time > 60000
            tooOld = tooOld || ready && now - device.lastSeen.time > 20000
            if (tooOld || device.rssi > this.lostRange) {
                remove.add(index)
                if (ready) staleCurrent = true
            }
            index++
        }
        if (remove.size > 0) {
            // Removing from the highest index down keeps lower recorded indices valid; listeners
            // get the original indices ascending, so [0, 2] removes 2 then 0.
            for (i in remove.reversed()) devices.removeAt(i)
            for (listener in listeners) listener.onDevicesRemoved(remove)
        }
        if (staleCurrent) {
            // Any removed Ready entry disconnects the current device while keeping the preference.
            disconnect(false)
            refreshScanState()
        }
        scheduleStaleCheck()
    }

    private var preferredAddress: String? = null
    /**
     * Drivers are asked in array order; true is returned as soon as one knows the address, even
     * when a device is already current and no connect happens.
     */
    fun tryPreferredDevice(): Boolean {
        if (preferredAddress != null) {
            for (scanner in scanners) {
                val device = scanner.findDevice(preferredAddress!!) ?: continue
                if (currentDevice == null) {
                    device.addListener(this)
                    connect(device, false)
                }
                return true
            }
        }
        return false
    }

    override fun onScanStateChanged() {
        for (listener in listeners) listener.onScanStateChanged()
    }

    override fun onDeviceFound(service: DeviceDriver, device: Device) {
        if (running) handleDiscoveredDevice(device)
    }

    fun connect(device: Device, usePreferred: Boolean): Promise<Unit, DeviceError, Unit> {
        // A stopped service refuses with an already rejected promise.
        if (!running) return AndroidDeferredObject<Unit, DeviceError, Unit>()
            .also { it.reject(DeviceError.ProtocolError) }

        val current = currentDevice
        // Reconnecting the same device waits for its disconnect; otherwise the old device is
        // disconnected without waiting, and usePreferred clears its preference before
        // setPreferredDevice stores the new one.
        val result: Promise<Unit, DeviceError, Unit> = if (device.name == current?.name) {
            disconnect(false)
                ?: AndroidDeferredObject<Unit, DeviceError, Unit>().also { it.resolve(Unit) }
        } else {
            disconnect(usePreferred)
            AndroidDeferredObject<Unit, DeviceError, Unit>().also { it.resolve(Unit) }
        }
        val (cancel, scope) = TaskScope.child(this.connectionScope)

        cancelConnect = cancel
        // Set before the connection completes, so refreshScanState sees a device that is not yet
        // Ready.
        currentDevice = device
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("connect").setCategory("scan").build()
        )
        if (usePreferred) setPreferredDevice(device)
        refreshScanState()
        for (listener in listeners) listener.onDeviceConnected(device)
        val now = Date()
        // True only for rssi strictly between 0 and nearRange, seen within 20 s: rssi 3 seen 5 s
        // ago gives true, rssi 8 gives false.
        val countFailure =
            device.rssi > 0 && device.rssi < nearRange && now.time - device.lastSeen.time < 20000
        return result.pipe(DelayedConnect(scope))
            .pipe(ConnectFlow(this, scope, device, countFailure))
            .always(ConnectAlways(this, device, cancel))
    }

    fun setPreferredDevice(device: Device?) {
        preferredAddress = device?.name
        // Clearing removes the persisted address; demo devices become preferred in memory only.
        if (device == null) {
            ScanUtils.getPreferences().edit().remove(preferenceKey).apply()
        } else {
            if (device.type != ObservationSource.Demo)
                ScanUtils.getPreferences().edit().putString(preferenceKey, device.name).apply()
        }
    }

    fun addListener(listener: DeviceListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: DeviceListener) {
        listeners.remove(listener)
    }

    private fun stopScanning() {
        Sentry.getContext().recordBreadcrumb(
            BreadcrumbBuilder().setMessage("stop scanning").setCategory("scan").build()
        )
        scanStartTime = null
        for (scanner in scanners) scanner.stopScan()
    }

    /**
     * Returns a resolved promise when nothing is current, and null when no driver returns a
     * disconnect promise.
     */
    fun disconnect(switchDevice: Boolean): Promise<Unit, DeviceError, Unit>? {
        val device = currentDevice
        if (device != null) {
            // Only a switch away clears the preference.
            if (switchDevice && device.name == preferredAddress)
                setPreferredDevice(null)

            Sentry.getContext().recordBreadcrumb(
                BreadcrumbBuilder().setMessage("disconnect").setCategory("scan").build()
            )
            cancelConnect?.invoke()
            currentDevice = null
            if (switchDevice) {
                refreshScanState()
            }

            // The first driver returning a promise handles the disconnect; null results fall
            // through to the next driver.
            for (scanner in scanners) {
                return scanner.disconnect(connectionScope, device)
                    ?.done(DisconnectDone(this, device))
                    ?.fail(DisconnectFail(this, device)) ?: continue
            }
            return null
        } else
            return AndroidDeferredObject<Unit, DeviceError, Unit>().also { it.resolve(Unit) }
    }

    override fun onDeviceChanged(device: Device) {
        refreshScanState()
        for (listener in listeners) listener.onDeviceChanged(device)
    }

    fun refreshScanState() {
        // The scanning flag limits this service to one scan reference, taken while running with a
        // preferred address and no Ready current device.
        if (running && preferredAddress != null) {
            if (currentDevice?.state != DeviceState.Ready) {
                if (!scanning) {
                    scanning = true
                    Sentry.getContext().recordBreadcrumb(
                        BreadcrumbBuilder().setMessage("no device. start scanning").setCategory("scan").build()
                    )
                    acquireScan()
                }
            }
        }
        // The reference is released only once the current device is Ready, whatever running or the
        // preferred address are.
        if (currentDevice?.state == DeviceState.Ready)
            if (scanning) {
                Sentry.getContext().recordBreadcrumb(
                    BreadcrumbBuilder().setMessage("device connected. stop scanning").setCategory("scan").build()
                )
                releaseScan()
                scanning = false
            }
    }

    inner class LocalBinder : Binder() {
        val scanner: DeviceScanner
            get() = this@DeviceScanner
    }

    /**
     * Indices passed to onDeviceAdded and onDevicesRemoved are positions in devices at the time of
     * the call.
     */
    interface DeviceListener {
        fun onDeviceChanged(device: Device)
        fun onScanStateChanged()
        fun onDeviceConnected(device: Device)
        fun onDeviceConnecting(device: Device)
        fun onDeviceDisconnected(device: Device)
        fun onDeviceAdded(device: Device, index: Int)
        fun onDevicesRemoved(remove: List<Int>)
    }


    init {
        // Runs before onCreate, so drivers exist and the preferred address is loaded before
        // scanning can start.
        val scanner: DeviceDriver =
            if (ScanConfiguration.instance.nixSdkEnabled) BluetoothScanner(this) else BleDriver(this)
        this.scanners =
            if (!ScanConfiguration.instance.demoDeviceEnabled && !DemoDevice.isSimulated()) arrayOf(scanner)
            else arrayOf(DemoDriver(), scanner)
        for (driver in scanners) driver.addListener(this)
        this.preferredAddress = ScanUtils.getPreferences().getString(preferenceKey, null)
        // A stored demo address is discarded, so startup never auto-connects to the demo device.
        if (this.preferredAddress == DemoDriver.demoAddress) this.preferredAddress = null
    }
}
