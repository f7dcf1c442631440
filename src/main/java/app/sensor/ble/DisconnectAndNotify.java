package app.sensor.ble;

/**
 * Disconnects, then posts the Locked report so it runs after disconnect() returns.
 */
public class DisconnectAndNotify implements Runnable {
    public final NixDevice device;

    public DisconnectAndNotify(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.disconnect();
        device.handler.post(new ReportLocked(this));
    }
}
