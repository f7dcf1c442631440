package app.ble.cache

import app.auth.TaskScope
import app.scan.device.DeviceError
import kotlin.jvm.internal.Ref

class AmbientSubscribeAction<D, D_OUT, F_OUT, P_OUT>(
        val device: ColorSensorDevice,
        private val promise: g.a.a.e_2<Unit, DeviceError, Unit>,
        private val readyRef: Ref.ObjectRef<g.a.r<DoubleArray, DeviceError, Unit>?>,
        private val path: TaskScope
        ):
        g.a.k<Unit, Unit, DeviceError, Unit>
{
    override fun a(result: Unit?): g.a.r<Unit, DeviceError, Unit>
    {
        device.logTag

        // The device's ready promise is set from promise.c() before the subscription starts.
        device.setReadyPromise(promise.c())

        // The receive subscription is stored in readyRef before the init write, so the later
        // unwrap step finds it and no reply is missed.
        readyRef.element =
                device.bleDevice
                .receive(TaskScope.labeled(path, "ambient receive"), ColorSensorDevice.DEVICE_INFO_SERVICE)
                .a(SensorDataMapper<Any?, Any?>(this))

        return device.bleDevice
                .write(TaskScope.labeled(path, "ambient init"), ColorSensorDevice.BATTERY_SERVICE, true)
    }
}
