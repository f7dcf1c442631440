package app.ble.cache

import org.jdeferred.DoneCallback

internal class ReadResultHandler(private val step: ReadSerialStep) : DoneCallback<ByteArray> {

    override fun onDone(result: ByteArray) {
        // The read bytes become the serial number, shown as hex.
        step.client.serial = NitroNixDevice.decodeSerialNumber(result)
    }
}
