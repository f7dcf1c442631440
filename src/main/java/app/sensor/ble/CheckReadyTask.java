package app.sensor.ble;

/**
 * Runs checkReady on the device when this task runs.
 */
public class CheckReadyTask implements Runnable {
    public final NixDevice device;

    public CheckReadyTask(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.checkReady();
    }
}
