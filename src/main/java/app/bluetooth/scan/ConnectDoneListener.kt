package app.bluetooth.scan

import g.a.AlwaysCallback
import g.a.Promise

class ConnectDoneListener<D, F>(
    private val scanner: SensorDevice,
    private val onDoneCallback: () -> Unit
) : AlwaysCallback<D, F> {
    override fun onAlways(state: Promise.State, resolved: D?, rejected: F?) {
        // Runs on resolve and reject alike, so the activation is always cleared.
        scanner.activationDeferred = null
        onDoneCallback()
    }
}
