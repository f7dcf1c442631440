package app.sensor.ble;

/**
 * Reports status code 2 to the listener.
 */
public class ReportAmbientDetected implements Runnable {
    public final NixDevice device;

    public ReportAmbientDetected(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.listener.onError(2, "Ambient light detected");
    }
}
