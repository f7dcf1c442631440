package app.sensor.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

/**
 * Writes one byte to the given characteristic; any failure reports error 14 and disconnects.
 */
public class SetDeviceLeds implements Runnable {
    public final NixDevice device;
    public final UUID characteristicUuid;
    public final short value;
    public final UUID serviceUuid;

    public SetDeviceLeds(NixDevice device, UUID serviceUuid, UUID characteristicUuid, short value) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }

    @Override
    public void run() {
        try {
            // A missing service or characteristic gives a null here, and the resulting exception
            // goes to the catch below.
            BluetoothGattCharacteristic led = device.bluetoothService.getService(serviceUuid).getCharacteristic(characteristicUuid);
            // FORMAT_UINT8 writes only the low 8 bits of value at offset 0. Example: 0x1FF is sent
            // as 0xFF.
            led.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            led.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            device.bluetoothService.writeCharacteristic(led);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error setting device LEDs");
            device.listener.onBluetoothError(14, "Error setting device LEDs");
            device.disconnect();
        }
    }

    private static final String LOG_TAG = "NixDevice";
}
