package app.sensor.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * Enables notifications for one characteristic; any failure disconnects the device.
 */
public class EnableNotification implements Runnable {
    public final NixDevice device;
    public final BluetoothGattCharacteristic characteristic;

    public EnableNotification(NixDevice device, BluetoothGattCharacteristic characteristic) {
        this.device = device;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        try {
            device.bluetoothService.setCharacteristicNotification(characteristic, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to register notification");
            device.disconnect();
        }
    }

    private static final String LOG_TAG = "NixDevice";
}
