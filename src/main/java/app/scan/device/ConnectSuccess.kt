/*
 * Done step after a successful connect: resets the scanner's consecutive failure count that
 * ConnectFailure increments, and passes the Unit result on as an already-resolved promise.
 */
package app.scan.device

import org.jdeferred2.Deferred
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

class ConnectSuccess(
    private val flow: ConnectFlow
) : DonePipe<Unit, Unit, DeviceError, Unit> {
    override fun pipeDone(result: Unit): Promise<Unit, DeviceError, Unit> {
        flow.scanner.failedConnects = 0
        val deferred: Deferred<Unit, DeviceError, Unit> = DeferredObject()
        deferred.resolve(result)
        return deferred
    }
}
