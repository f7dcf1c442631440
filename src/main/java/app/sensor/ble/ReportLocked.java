package app.sensor.ble;

import app.scan.device.DeviceState;

/**
 * Moves the listener to Locked and tells its listener, unless it is already disconnected.
 */
public class ReportLocked implements Runnable {
    public final DisconnectAndNotify owner;

    public ReportLocked(DisconnectAndNotify owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        app.bluetooth.scan.NixDevice l = (app.bluetooth.scan.NixDevice) owner.device.listener;
        // Stops a disconnect that landed first from being replaced by Locked.
        if (l.state == DeviceState.Disconnected) {
            return;
        }
        l.updateState(DeviceState.Locked);
        if (l.listener != null) {
            l.listener.onDeviceChanged(l);
        }
    }
}
