package app.sensor.ble;

import android.util.Log;

/**
 * Closes the current connection before ReconnectGatt opens a new one.
 */
public class ReconnectAfterClose implements Runnable {
    public final GattUpdateReceiver owner;

    public ReconnectAfterClose(GattUpdateReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.device.bluetoothService.close();
            owner.device.listener.onBluetoothError(0, "Connection failed, retrying...");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error closing GATT before attempting to reconnect");
        }
    }

    private static final String LOG_TAG = "NixDevice";
}
