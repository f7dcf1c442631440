package app.sensor.ble;

/**
 * Tells the listener that the device is ready.
 */
public class ReportDeviceReady implements Runnable {
    public final NixDevice device;

    public ReportDeviceReady(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.listener.onDeviceReady();
    }
}
