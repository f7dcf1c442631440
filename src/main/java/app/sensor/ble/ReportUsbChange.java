package app.sensor.ble;

import app.scan.device.DeviceListener;

public class ReportUsbChange implements Runnable {
    public final NixDevice owner;

    public ReportUsbChange(NixDevice owner) {
        this.owner = owner;
    }

    public void run() {
        // listener must be the app's NixDevice. Its own listener is notified only after markSeen
        // returns.
        app.bluetooth.scan.NixDevice btDevice = (app.bluetooth.scan.NixDevice)owner.listener;
        btDevice.markSeen();
        DeviceListener listener = btDevice.listener;
        if (listener != null)
            listener.onDeviceChanged(btDevice);
    }
}
