package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import app.scan.device.DeviceState
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise
import org.jdeferred2.android.AndroidDeferredObject

class ReadyCheckAction(private val device: NitroNixDevice, private val request: TaskScope):
        DonePipe<Unit, Unit, DeviceError, Unit>
{
    override fun pipeDone(result: Unit?): Promise<Unit, DeviceError, Unit>
    {
        // Only a Ready device reads its battery; in any other state a fresh deferred is returned
        // resolved with Unit.
        return if (device.state == DeviceState.Ready)
        {
            device.readBattery(request)
        }
        else
        {
            val deferred = AndroidDeferredObject<Unit, DeviceError, Unit>()
            deferred.resolve(Unit)
            deferred
        }
    }
}
