package app.sensor.ble;

import android.util.Log;

/**
 * Reconnects to the stored address; failures are only logged, with no listener report or retry.
 */
public class ReconnectGatt implements Runnable {
    public final GattUpdateReceiver owner;

    public ReconnectGatt(GattUpdateReceiver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.device.bluetoothService.connect(owner.device.address);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error while attempting to reconnect");
        }
    }

    private static final String LOG_TAG = "NixDevice";
}
