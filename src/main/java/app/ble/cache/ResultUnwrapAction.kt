package app.ble.cache

import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref

class ResultUnwrapAction<D, D_OUT, F_OUT, P_OUT>(private val device: ColorSensorDevice, private val resultRef: Ref.ObjectRef<g.a.r<DoubleArray, DeviceError, Unit>?>):
        g.a.k<Unit, DoubleArray, DeviceError, Unit>
{
    override fun a(result: Unit?): g.a.r<DoubleArray, DeviceError, Unit>
    {
        device.logTag

        // resultRef must be filled by an earlier subscribe step; null throws here.
        return resultRef.element!!
    }
}
