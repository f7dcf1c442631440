/*
 * Listener type registered through Device.addListener for changes to a device.
 */
package app.scan.device

interface DeviceListener {
    fun onDeviceChanged(device: Device)
}
