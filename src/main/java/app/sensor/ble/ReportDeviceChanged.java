package app.sensor.ble;

/**
 * Marks the listener seen first, then notifies its listener if one is set.
 */
public class ReportDeviceChanged implements Runnable {
    public final NixDevice device;

    public ReportDeviceChanged(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        app.bluetooth.scan.NixDevice btDevice = (app.bluetooth.scan.NixDevice) device.listener;

        btDevice.markSeen();
        if (btDevice.listener != null) {
            btDevice.listener.onDeviceChanged(btDevice);
        }
    }
}
