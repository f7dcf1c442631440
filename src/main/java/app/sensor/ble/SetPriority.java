package app.sensor.ble;

/**
 * Passes slot unchanged as the requested connection priority.
 */
public class SetPriority implements Runnable {
    public final NixDevice device;
    public final int slot;

    public SetPriority(NixDevice device, int slot) {
        this.device = device;
        this.slot = slot;
    }

    @Override
    public void run() {
        device.bluetoothService.requestConnectionPriority(slot);
    }
}
