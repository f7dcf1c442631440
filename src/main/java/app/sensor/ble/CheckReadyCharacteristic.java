package app.sensor.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

/**
 * Only issues the read; the value is not returned here. Any failure reports error 15 and
 * disconnects.
 */
public class CheckReadyCharacteristic implements Runnable {
    public final NixDevice device;
    public final UUID serviceUuid;
    public final UUID characteristicUuid;

    public CheckReadyCharacteristic(NixDevice device, UUID serviceUuid, UUID characteristicUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public void run() {
        try {
            // A null service or characteristic throws and is handled by the catch.
            BluetoothGattCharacteristic ready = device.bluetoothService.getService(serviceUuid).getCharacteristic(characteristicUuid);
            device.bluetoothService.readCharacteristic(ready);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error in checkReadyCharacteristic()");
            device.listener.onBluetoothError(15, "Error checking ready state");
            device.disconnect();
        }
    }

    private static final String LOG_TAG = "NixDevice";
}
