package app.sensor.ble;

import app.scan.device.DeviceState;

/**
 * Moves the listener to Locked and tells its listener.
 */
public class ReportLocked implements Runnable {
    public final DisconnectAndNotify owner;

    public ReportLocked(DisconnectAndNotify owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        app.bluetooth.scan.NixDevice l = (app.bluetooth.scan.NixDevice) owner.device.listener;
        // Runs after the disconnect's own report, so the refused device ends Locked.
        l.updateState(DeviceState.Locked);
        if (l.listener != null) {
            l.listener.onDeviceChanged(l);
        }
    }
}
