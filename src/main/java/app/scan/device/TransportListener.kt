/*
 * Callbacks from a DeviceDriver when it finds a device or its scan state changes.
 */
package app.scan.device

interface TransportListener {
    fun onDeviceFound(driver: DeviceDriver, device: Device)

    fun onScanStateChanged()
}
