package app.sensor.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Writes 0xff, the largest single-byte value, to the given characteristic.
 */
public class RequestDataRead implements Runnable {
    public final NixDevice device;
    public final UUID serviceUuid;
    public final UUID characteristicUuid;

    public RequestDataRead(NixDevice device, UUID serviceUuid, UUID characteristicUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    /**
     * Nothing here catches exceptions; a null service or characteristic throws out of run to the
     * caller.
     */
    @Override
    public void run() {
        BluetoothGattCharacteristic request = device.bluetoothService.getService(serviceUuid).getCharacteristic(characteristicUuid);
        request.setValue(0xff, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        request.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        device.bluetoothService.writeCharacteristic(request);
    }
}
