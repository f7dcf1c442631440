package app.sensor.ble;

/**
 * Disconnects the listener first, then notifies its listener if one is set.
 */
public class FinishConnect implements Runnable {
    public final NixDevice device;

    public FinishConnect(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        app.bluetooth.scan.NixDevice l = (app.bluetooth.scan.NixDevice) device.listener;

        l.disconnect();
        if (l.listener != null) {
            l.listener.onDeviceChanged(l);
        }
    }
}
