package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import org.jdeferred.DonePipe
import org.jdeferred.Promise

internal class ReadSerialStep(
        val client: HardwareDevice,
        private val path: TaskScope) : DonePipe<Unit, Unit, DeviceError, Unit> {

    override fun pipeDone(ignored: Unit?): Promise<Unit, DeviceError, Unit> {
        client.disconnectAll()
        client.setState(DeviceState.Ready)
        client.disconnectAll()

        // The serial read is not awaited. Its result is stored later by ReadResultHandler, and
        // only if it succeeds.
        val action = client.cache.readCharacteristic(
                client.logTag.label("read serial"),
                HardwareDevice.SERIAL_NUMBER_CHARACTERISTIC)

        action.done(ReadResultHandler(this))

        client.startPingLoop(client.logTag.label("ping loop"))

        // The chain continues after a single 50 delay, independent of the serial read.
        return client.delayThen(path, listOf(50L))
    }
}
