package app.ble.cache

class SensorDataMapper<D, D_OUT>(private val parent: AmbientSubscribeAction<*, *, *, *>):
            g.a.j<ByteArray, DoubleArray>
{
    /**
     * Turns raw notification bytes into a DoubleArray through parseXyzBridge.
     */
    override fun a(data: ByteArray): DoubleArray
    {
        parent.device.logTag

        return ColorSensorDevice.parseXyzBridge(data)
    }
}
