/*
 * Takes the combined result of four device reads and stores them in order on the device: firmware,
 * hardware and software revisions decoded as UTF-8, then the battery level. It then notifies the
 * listener. The reads must be combined in exactly that order.
 */
package app.ble.cache

import org.jdeferred.DoneFilter
import org.jdeferred.multiple.MultipleResults

/**
 * Keeps the revisions and the battery level that NitroNixDevice.loadInfo read, in that order, and
 * tells the device's listener.
 */
internal class DeviceInfoDoneHandler(private val device: NitroNixDevice) : DoneFilter<MultipleResults, Unit> {

    override fun filterDone(results: MultipleResults) {
        // Each result must be a ByteArray, or the cast throws. Fewer than four results throws at
        // the index.
        val values = results.map { it.result as ByteArray }
        device.firmware = NitroNixDevice.decodeUtf8(values[0])
        device.hardware = NitroNixDevice.decodeUtf8(values[1])
        device.software = NitroNixDevice.decodeUtf8(values[2])
        device.battery = NitroNixDevice.batteryLevel(values[3])
        device.listener?.onDeviceChanged(device)
    }
}
