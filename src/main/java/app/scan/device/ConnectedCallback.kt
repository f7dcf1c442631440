/*
 * Tells every scanner listener that the flow's device has connected.
 */
package app.scan.device

import org.jdeferred2.DoneCallback

class ConnectedCallback(
    private val flow: ConnectFlow
) : DoneCallback<Unit> {
    override fun onDone(result: Unit?) {
        flow.scanner.listeners.forEach {
            it.onDeviceConnected(flow.device)
        }
    }
}
