package app.sensor.ble;

/**
 * Reports code 0 through onError to signal the next scan.
 */
public class ReportNextScan implements Runnable {
    public final NixDevice device;

    public ReportNextScan(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.listener.onError(0, "Next scan…");
    }
}
