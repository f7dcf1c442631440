/*
 * Drives one Bluetooth LE sensor through Android's BluetoothGatt. connect builds the link with a
 * GattCallbackAdapter bound to this object, and that adapter's callbacks settle the deferreds kept
 * in connectDeferred, discoverDeferred, readDeferred and writeDeferred, and call notifyCallbacks.
 * A read is answered first from a time-limited SharedPreferences cache and otherwise by
 * ReadWithTimeout, whose ReadAttempt runs discovery and then a characteristic read. write and
 * writeDescriptor go through pendingQueue so only one runs at a time, and each entry starts the
 * next one when it settles. Waits are bounded by the end of a TaskScope, which rejects them with
 * Timeout.
 */
package app.ble.cache

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import app.auth.TaskScope
import app.scan.device.DeviceError
import app.util.asV1
import app.util.asV2
import common.util.Utils
import org.jdeferred.DoneCallback
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject
import java.util.Date
import java.util.LinkedList
import java.util.UUID

/**
 * The GATT link to one sensor: connect, service discovery, reads (retried, and answered from the
 * "BleCache" preferences that CacheWriter fills while the key's lifetime lasts), writes and
 * descriptor writes one at a time from a queue, notifications. GattCallbackAdapter and its tasks
 * settle the promises kept here.
 */
class BleDevice(val context: Context, val device: BluetoothDevice, var rssi: Int) {

    /** What the owner hears of the link outside the promises. */
    interface Callback {
        /**
         * Called when a new signal strength for this link is known.
         */
        fun onRssiUpdated(device: BleDevice)

        /**
         * Called when the connection drops without disconnect having been asked for.
         */
        fun onLinkLost(device: BleDevice)
    }

    val logTag = "BleDevice/${device.address}"
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var listener: Callback? = null
    /**
     * Null until connect and again after disconnect. discover, writeDescriptorFor and receive
     * check it and reject or do nothing while it is null.
     */
    var gatt: BluetoothGatt? = null
    /**
     * Replaced with the current time by updateLastActivity. Outside code cannot set it any other
     * way.
     */
    var lastActivity = Date()
        private set

    /** Failed read attempts, the retried ones and the last. */
    var retryCount = 0
        private set

    /**
     * Only the most recent connect is kept here. A second connect replaces the reference, and the
     * first promise is then settled only by its own timeout.
     */
    var connectDeferred: AndroidDeferredObject<Unit, DeviceError, Unit>? = null
    /**
     * While this is pending, further discover calls return it, so only one service discovery is in
     * flight at a time.
     */
    var discoverDeferred: org.jdeferred2.android.AndroidDeferredObject<List<BluetoothGattService>, DeviceError, Unit>? = null
    /**
     * Pending reads keyed by characteristic UUID, for the callback side to resolve. disconnect
     * clears them without settling them.
     */
    val readDeferred = HashMap<UUID, AndroidDeferredObject<ByteArray, DeviceError, Unit>>()
    /**
     * Writes keyed by UUID, each a list so that several writes to the same descriptor can wait at
     * once. writeDescriptorFor adds to it, and removes its entry again if the write cannot start.
     */
    val writeDeferred = HashMap<UUID, MutableList<AndroidDeferredObject<Unit, DeviceError, Unit>>>()
    /**
     * Notification handlers per characteristic UUID, called with each value that arrives.
     */
    val notifyCallbacks = HashMap<UUID, MutableList<(ByteArray) -> Unit>>()
    /**
     * The head entry is the operation that is running. It stays in the queue until its promise
     * settles, and only then is it removed.
     */
    internal val pendingQueue = LinkedList<QueuedOperation>()

    fun updateLastActivity() {
        lastActivity = Date()
    }

    fun onAttemptFailed() {
        retryCount += 1
    }

    /**
     * Passing false for autoConnect asks Android for a direct connection attempt. The promise is
     * settled through connectDeferred, or rejected with Timeout once path ends while it is still
     * pending.
     */
    fun connect(path: TaskScope): Promise<Unit, DeviceError, Unit> {
        val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
        connectDeferred = deferred
        gatt = device.connectGatt(context, false, GattCallbackAdapter(this))
        rejectOnTimeout(path, deferred)
        return deferred
    }

    /** Closes the link; what was pending on it is dropped. */
    fun disconnect(): Promise<Unit, DeviceError, Unit> {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        connectDeferred = null
        discoverDeferred = null
        readDeferred.clear()
        writeDeferred.clear()
        notifyCallbacks.clear()
        return AndroidDeferredObject<Unit, DeviceError, Unit>().resolve(Unit)
    }

    /**
     * Order of checks: no link rejects with NotConnected, and known services resolve at once. A
     * pending discovery is shared. Otherwise a new one starts, bounded by path's end through
     * DiscoverTimeoutCallback. A false return from discoverServices rejects with Unreachable.
     */
    private fun discover(path: TaskScope): org.jdeferred2.Promise<List<BluetoothGattService>, DeviceError, Unit> {
        val result = org.jdeferred2.android.AndroidDeferredObject<List<BluetoothGattService>, DeviceError, Unit>()
        val gatt = gatt ?: return result.reject(DeviceError.NotConnected)
        if (gatt.services.isNotEmpty()) return result.resolve(gatt.services)
        discoverDeferred?.let { if (it.isPending) return it }
        discoverDeferred = result
        path.done.asV2().done(DiscoverTimeoutCallback(result))
        if (!gatt.discoverServices()) result.reject(DeviceError.Unreachable)
        return result
    }

    /**
     * A cache hit is wrapped by ByteArrayToDeferred and never touches the link. A miss goes to
     * ReadWithTimeout, and the !! throws if its invoke returns null.
     */
    fun read(path: TaskScope, key: CacheKey): Promise<ByteArray, DeviceError, Unit> =
        cached(key)?.let { ByteArrayToDeferred.pipeDone(it) } ?: ReadWithTimeout(this, path, key).invoke()!!

    /** Reads whose characteristic the device may lack resolve with null instead. */
    fun optional(read: Promise<ByteArray, DeviceError, Unit>): Promise<ByteArray?, DeviceError, Unit> =
        read.then(ByteArrayToDeferred, StatusMapper)

    /** The value CacheWriter stored for key, unless it is older than the key's lifetime (seconds). */
    private fun cached(key: CacheKey): ByteArray? {
        if (key.lifetime <= 0) return null
        val preferences = context.getSharedPreferences(key.tag, Context.MODE_PRIVATE)
        // The name carries the device address, so each sensor keeps its own entries in the same
        // preferences file.
        val name = key.keyWithPrefix(device.address)
        // The store time is kept in milliseconds under the name plus ":t". A missing time reads as
        // 0, so the value counts as stored at the epoch.
        val age = Date().time - preferences.getLong("$name:t", 0)
        // With a lifetime of 60, a value stored 30000 ms ago is used (30000 is at most 60000), and
        // one stored 61000 ms ago is not. A negative age, meaning a clock set back, is also
        // treated as a miss.
        if (age < 0 || age > key.lifetime * 1000L) return null
        return preferences.getString(name, null)?.let { Base64.decode(it, Base64.DEFAULT) }
    }

    /**
     * Services must be known before a characteristic can be looked up, so discovery comes first
     * and ReadCharacteristicStep does the read.
     */
    fun readCharacteristicFor(path: TaskScope, key: CacheKey): Promise<ByteArray, DeviceError, Unit> =
        discover(path).asV1().then(ReadCharacteristicStep(this, key, path))

    /**
     * Runs attempt under a scope that ends after timeout; a failed attempt is tried again after
     * delay, at most retries more times (RetryHandler).
     */
    fun retryOperation(
        context: TaskScope,
        attempt: Function1<*, *>?,
        timeout: Long,
        delay: Long = 500L,
        retries: Int = 2
    ): org.jdeferred2.Promise<ByteArray, DeviceError, Unit> {
        // attempt is cast to the shape that ReadAttempt has, taking the scope of one try and
        // returning its promise or null.
        @Suppress("UNCHECKED_CAST")
        val run = attempt as (TaskScope) -> Promise<ByteArray, DeviceError, Unit>?
        val (cancel, scope) = TaskScope.delayed(context, timeout)
        // An attempt that returns null counts as a NotConnected failure, so it goes down the retry
        // path like any other failure.
        val result = run(scope) ?: AndroidDeferredObject<ByteArray, DeviceError, Unit>().reject(DeviceError.NotConnected)
        // The delayed scope is cancelled as soon as this try settles, whether it resolved or
        // failed.
        result.always { _, _, _ -> cancel() }
        // Success passes through unchanged. Only failures reach RetryHandler, which gets the outer
        // context, delay, attempt and timeout so it can run another try with the retries left.
        return result.asV2().pipe(null, RetryHandler<DeviceError, ByteArray, DeviceError, Unit>(
            this, scope, retries, context, delay, attempt, timeout))
    }

    /** Subscribes to key's notifications and resolves with the first one. */
    fun receive(path: TaskScope, key: CacheKey): org.jdeferred2.Promise<ByteArray, DeviceError, Unit> {
        // This promise settles once: with the first value, or with Timeout when path ends first.
        val deferred = org.jdeferred2.android.AndroidDeferredObject<ByteArray, DeviceError, Unit>()
        // The child scope's cancel goes to DataReceivedHandler, so the subscription's scope can be
        // ended when data arrives.
        val (cancel, scope) = TaskScope.child(path)
        val setup = NotifySetupCallback(this, key, DataReceivedHandler(cancel, deferred), scope)
        // With the services known, the descriptor write is queued now, ahead of the caller's write
        // that asks for the data: discover's callbacks come a turn of the main thread later
        gatt?.services?.takeIf { it.isNotEmpty() }?.let { setup.onDone(it) } ?: discover(path).done(setup)
        // Ending path rejects the promise with Timeout through Utils.reject.
        path.done.then(DoneCallback { Utils.reject(deferred, DeviceError.Timeout) })
        return deferred
    }

    /** Writes 0xFF (enable) or 0x00 to key once the operations queued before it are done. */
    fun write(path: TaskScope, key: CacheKey, enable: Boolean): Promise<Unit, DeviceError, Unit> =
        enqueue(WriteValueTask(this, path, key, enable))

    /**
     * Skips pendingQueue and goes straight to discovery and CharacteristicWriter. The delayed
     * scope gives it OPERATION_TIMEOUT, 3000 ms, and cancel is handed to the writer.
     */
    fun enqueueCharacteristic(path: TaskScope, key: CacheKey, value: ByteArray): Promise<Unit, DeviceError, Unit> {
        val (cancel, scope) = TaskScope.delayed(path, OPERATION_TIMEOUT)
        return discover(scope).asV1().then(CharacteristicWriter(this, key, cancel, scope, value))
    }

    /**
     * Queued behind any running write, so descriptor writes never overlap with write calls.
     */
    fun writeDescriptor(path: TaskScope, descriptor: BluetoothGattDescriptor, value: ByteArray): Promise<Unit, DeviceError, Unit> =
        enqueue(WriteDescriptorTask(this, path, descriptor, value))

    /**
     * Starts the descriptor write at once without queueing, and settles when the callback side
     * resolves the entry for descriptor.uuid.
     */
    fun writeDescriptorFor(path: TaskScope, descriptor: BluetoothGattDescriptor, value: ByteArray): Promise<Unit, DeviceError, Unit> {
        val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
        val gatt = gatt ?: return deferred.reject(DeviceError.NotConnected)
        // DescriptorWriteTask settles it
        writeDeferred.getOrPut(descriptor.uuid) { mutableListOf() }.add(deferred)
        // The scope here ends OPERATION_TIMEOUT, 3000 ms, after path. At that point a write still
        // pending is rejected with Timeout.
        rejectOnTimeout(TaskScope.delayed(path, OPERATION_TIMEOUT).second, deferred)
        descriptor.value = value
        // A false return means the write never started. Its entry is withdrawn so the callback
        // side cannot resolve it later.
        if (!gatt.writeDescriptor(descriptor)) {
            writeDeferred[descriptor.uuid]?.remove(deferred)
            deferred.reject(DeviceError.Unreachable)
        }
        return deferred
    }

    /**
     * The returned deferred mirrors the operation's outcome once the operation gets its turn.
     */
    private fun enqueue(operation: () -> Promise<Unit, DeviceError, Unit>): Promise<Unit, DeviceError, Unit> {
        val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
        pendingQueue.add(QueuedOperation(this, operation, deferred))
        // A size of 1 after adding means nothing was running, so this entry starts now. Otherwise
        // QueuedOperationDone or QueuedOperationFailed starts it later through processQueue.
        if (pendingQueue.size == 1) processQueue()
        return deferred
    }

    /** Starts the operation at the head of the queue; its end removes it and starts the next. */
    fun processQueue() {
        // peek leaves the head in place. Calling this while the head is still running would start
        // that operation a second time.
        pendingQueue.peek()?.invoke()
    }

    /**
     * The isPending check keeps a promise that has already settled from being rejected again when
     * the scope ends.
     */
    private fun rejectOnTimeout(scope: TaskScope, deferred: AndroidDeferredObject<Unit, DeviceError, Unit>) {
        scope.done.then(DoneCallback { if (deferred.isPending) deferred.reject(DeviceError.Timeout) })
    }

    companion object {
        /** The client characteristic configuration descriptor, which turns notifications on. */
        val clientConfigUuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * In milliseconds. It bounds descriptor writes and characteristic writes.
         */
        const val OPERATION_TIMEOUT = 3000L
    }
}
