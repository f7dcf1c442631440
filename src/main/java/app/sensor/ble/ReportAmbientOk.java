package app.sensor.ble;

/**
 * Reports code 1 through onError even though the status is not a failure.
 */
public class ReportAmbientOk implements Runnable {
    public final NixDevice device;

    public ReportAmbientOk(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.listener.onError(1, "Ambient light OK");
    }
}
