package app.sensor.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * Issues at most one queued read per run, so reads go out one at a time.
 */
public class ReadNextCharacteristic implements Runnable {
    public final NixDevice device;

    public ReadNextCharacteristic(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        // Once the queue is empty, enabling notifications starts, so it always follows the queued
        // reads.
        if (device.readQueue.isEmpty()) {
            NixDevice.enableNextNotification(device);
            return;
        }

        BluetoothGattCharacteristic characteristic = device.readQueue.pop();
        try {
            device.bluetoothService.readCharacteristic(characteristic);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to read characteristic");
            // A failed read disconnects instead of moving on to the next entry.
            device.disconnect();
        }
    }

    private static final String LOG_TAG = "NixDevice";
}
