package app.sensor.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.nix.nixsensor_lib.BluetoothLeService;

/**
 * A BluetoothAdapter.LeScanCallback that does not do anything.
 */
public class NoOpLeScanCallback implements BluetoothAdapter.LeScanCallback {
    /**
     * Creates a new NoOpLeScanCallback.
     *
     * @param service The service that is managing the Bluetooth LE connections.
     */
    public NoOpLeScanCallback(BluetoothLeService service) {
    }

    /**
     * The service argument is not stored. Every scan result, signal strength and record is
     * discarded.
     */
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanData) {
    }
}
