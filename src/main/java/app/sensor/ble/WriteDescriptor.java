package app.sensor.ble;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Writes the descriptor with no exception handling; failures propagate out of run.
 */
public class WriteDescriptor implements Runnable {
    public final NixDevice device;
    public final BluetoothGattDescriptor descriptor;

    public WriteDescriptor(NixDevice device, BluetoothGattDescriptor descriptor) {
        this.device = device;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        device.bluetoothService.writeDescriptor(descriptor);
    }
}
