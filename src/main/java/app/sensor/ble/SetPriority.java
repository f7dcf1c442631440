package app.sensor.ble;

/**
 * Passes priority unchanged as the requested connection priority.
 */
public class SetPriority implements Runnable {
    public final NixDevice device;
    public final int priority;

    public SetPriority(NixDevice device, int priority) {
        this.device = device;
        this.priority = priority;
    }

    @Override
    public void run() {
        device.bluetoothService.requestConnectionPriority(priority);
    }
}
