package app.ble.cache

import org.jdeferred2.DoneFilter

class SensorDataMapper:
            DoneFilter<ByteArray, DoubleArray>
{
    /**
     * Turns raw notification bytes into a DoubleArray through decodeRawValues.
     */
    override fun filterDone(data: ByteArray): DoubleArray?
    {
        return NitroNixDevice.decodeRawValues(data)
    }
}
