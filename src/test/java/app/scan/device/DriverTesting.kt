/*
 * Helpers for the driver tests under Robolectric: settled runs the main looper for a fixed span
 * and reports how a promise ended, discovered starts a scan and hooks a listener onto the last
 * device found, and deltaE gives the straight-line distance between two Lab colours.
 */
package app.scan.device

import android.os.Looper
import app.color.LabColor
import org.jdeferred2.Promise
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.sqrt

/* Shared by the driver tests (BleDriverTest, BluetoothScannerTest). */

/** How promise settled, (value, null) or (null, error), once the main looper has run for ms. */
fun <D> settled(promise: Promise<D, DeviceError, Unit>, ms: Long = 3000): Pair<D?, DeviceError?> {
    var result: Pair<D?, DeviceError?>? = null
    promise.done { result = it to null }.fail { result = null to it }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // If the promise has not settled within ms, result is still null and the !! throws, which
    // fails the calling test.
    return result!!
}

/** The device driver's scan found last; its state changes are added to states. */
fun discovered(driver: DeviceDriver, found: List<Device>, states: MutableList<DeviceState>): Device {
    driver.startScan()
    shadowOf(Looper.getMainLooper()).idle()
    return found.last().apply {
        addListener(object : DeviceListener {
            override fun onDeviceChanged(device: Device) {
                states += device.state
            }
        })
    }
}

/** The CIE76 colour difference. */
fun deltaE(a: LabColor, b: LabColor) = sqrt(
    (a.lightness - b.lightness).let { it * it } + (a.greenRed - b.greenRed).let { it * it } +
        (a.blueYellow - b.blueYellow).let { it * it })
