package app.ble.cache

import app.scan.device.DeviceError

class DataReceivedHandler(
        private val cancelable: () -> Unit,
        private val promise: g.a.a.e_2<ByteArray, DeviceError, Unit>
        ): (ByteArray) -> Unit
{
    override fun invoke(data: ByteArray)
    {
        // Runs cancelable first, then resolves the promise with the received bytes.
        cancelable()
        promise.resolveWith(data)
    }
}
