/*
 * Delayed step that completes a demo connect through DemoDevice.finishConnect.
 */
package device.connection

class ConnectTask(val device: DemoDevice) : Runnable {
    override fun run() {
        DemoDevice.finishConnect(device)
    }
}
