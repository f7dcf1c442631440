/*
 * Driver the scanner asks in turn; ConnectFlow treats a null from connect as "try the next
 * driver".
 */
package app.scan.device

import app.auth.TaskScope
import org.jdeferred2.Promise

interface DeviceDriver {
    fun addListener(listener: TransportListener)

    fun findDevice(id: String): Device?

    fun connect(session: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>?

    fun disconnect(session: TaskScope, device: Device): Promise<Unit, DeviceError, Unit>?

    fun startScan()
    fun stopScan()
}
