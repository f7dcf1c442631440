package app.sensor.ble;

/**
 * Reports error code 4 to the listener.
 */
public class ReportInvalidSlot implements Runnable {
    public final NixDevice device;

    public ReportInvalidSlot(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.listener.onError(4, "Invalid calibration slot");
    }
}
