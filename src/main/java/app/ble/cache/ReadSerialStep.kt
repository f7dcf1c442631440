/*
 * Chain step run once setup succeeds. It marks the device Ready, starts a serial-number read and
 * the ping loop, and then continues the chain with one blink.
 */
package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import app.util.asV1
import org.jdeferred.DonePipe
import org.jdeferred.Promise

internal class ReadSerialStep(
        val client: NitroNixDevice,
        private val path: TaskScope) : DonePipe<Unit, Unit, DeviceError, Unit> {

    override fun pipeDone(ignored: Unit?): Promise<Unit, DeviceError, Unit> {
        client.disconnectAll()
        client.updateState(DeviceState.Ready)
        client.disconnectAll()

        // ReadResultHandler stores the decoded serial in client.serial when this read resolves; a
        // failed read leaves serial as it was.
        client.device.read(
                TaskScope.labeled(client.executionContext, "read serial"),
                NitroNixDevice.SERIAL_NUMBER_CHARACTERISTIC)
                .done(ReadResultHandler(this))

        client.startPingLoop(TaskScope.labeled(client.executionContext, "ping loop"))

        // The chain continues after a single 50 ms blink, independent of the serial read.
        return client.blink(path, listOf(50L)).asV1()
    }
}
