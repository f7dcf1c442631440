package app.sensor.ble;

/**
 * Runs writeNotifyOff on the device when this task runs.
 */
public class RunDeviceAction implements Runnable {
    public final NixDevice device;

    public RunDeviceAction(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        device.writeNotifyOff();
    }
}
