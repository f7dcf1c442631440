package app.sensor.ble;

import android.util.Log;

/**
 * Checks the discovered services; a failure reports error 13 but leaves the device connected.
 */
public class ReadServices implements Runnable {
    public final GattUpdateReceiver owner;

    public ReadServices(GattUpdateReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.device.checkServices(owner.device.bluetoothService.getSupportedGattServices());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while reading discovered services");
            owner.device.listener.onBluetoothError(13, "Error while reading discovered services");
        }
    }

    private static final String LOG_TAG = "NixDevice";
}
