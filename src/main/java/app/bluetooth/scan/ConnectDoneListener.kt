/*
 * Runs when a connect promise settles either way. It clears the device's activation deferred
 * first, then invokes the supplied callback.
 */
package app.bluetooth.scan

import org.jdeferred2.AlwaysCallback
import org.jdeferred2.Promise

class ConnectDoneListener<D, F>(
    private val device: NixDevice,
    private val onDoneCallback: () -> Unit
) : AlwaysCallback<D, F> {
    override fun onAlways(state: Promise.State, resolved: D?, rejected: F?) {
        device.activationDeferred = null
        onDoneCallback()
    }
}
