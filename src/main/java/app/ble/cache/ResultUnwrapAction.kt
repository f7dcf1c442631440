/*
 * Pipe step that ignores its Unit input and continues with the promise stored in resultRef, which
 * must be set beforehand or the !! throws.
 */
package app.ble.cache

import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise

class ResultUnwrapAction(private val device: NitroNixDevice, private val resultRef: Ref.ObjectRef<Promise<DoubleArray, DeviceError, Unit>?>):
        DonePipe<Unit, DoubleArray, DeviceError, Unit>
{
    override fun pipeDone(result: Unit?): Promise<DoubleArray, DeviceError, Unit>
    {
        return resultRef.element!!
    }
}
