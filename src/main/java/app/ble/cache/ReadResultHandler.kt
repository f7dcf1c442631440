package app.ble.cache

import org.jdeferred.DoneCallback

internal class ReadResultHandler(private val step: ReadSerialStep) : DoneCallback<ByteArray> {

    override fun onDone(result: ByteArray) {
        // The read bytes become the serial number, decoded as UTF-8 text.
        step.client.serialNumber = HardwareDevice.Codec.toUtf8(result)
    }
}
