package app.sensor.ble;

/**
 * Blinks the sample light once the device is connected: AbortTask lights it, ResumeTask turns it
 * off 500 ms later and completes the activation.
 */
public class PostConnectTask implements Runnable {
    public final NixDevice device;

    public PostConnectTask(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.handler.post(new AbortTask(device));
        device.handler.postDelayed(new ResumeTask(device), 500L);
    }
}
