/*
 * Connect step of a promise chain: asks each scanner driver in turn to connect the device and
 * keeps the first non-null promise, rejecting with Unreachable when none accepts. Success notifies
 * listeners through ConnectedCallback, and the result is piped through ConnectSuccess and
 * ConnectFailure, which reset or count failures.
 */
package app.scan.device

import app.auth.TaskScope
import com.bratavan.scan.device.DeviceScanner
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class ConnectFlow(
    val scanner: DeviceScanner,
    val session: TaskScope,
    val device: Device,
    val countFailure: Boolean
) : DonePipe<Unit, Unit, DeviceError, Unit> {
    override fun pipeDone(result: Unit): Promise<Unit, DeviceError, Unit> {
        // First driver that can handle the device wins
        var found: Promise<Unit, DeviceError, Unit>? = null
        for (driver in scanner.scanners) {
            found = driver.connect(session, device)
            if (found != null) {
                break
            }
        }
        val promise = found ?: DeferredObject<Unit, DeviceError, Unit>().apply {
            reject(DeviceError.Unreachable)
        }

        promise.done(ConnectedCallback(this))

        return promise.pipe(
            ConnectSuccess(this),
            ConnectFailure(this)
        )
    }
}
