package app.sensor.ble;

/**
 * Blinks the sample light once the device is connected: BlinkOnTask lights it, BlinkOffTask turns it
 * off 500 ms later and completes the activation.
 */
public class PostConnectTask implements Runnable {
    public final NixDevice device;

    public PostConnectTask(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.handler.post(new BlinkOnTask(device));
        device.handler.postDelayed(new BlinkOffTask(device), 500L);
    }
}
