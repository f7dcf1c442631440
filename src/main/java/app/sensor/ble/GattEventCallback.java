package app.sensor.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.nix.nixsensor_lib.BluetoothLeService;

import java.util.Locale;

/**
 * Implements the GATT callback interface, to process GATT events.
 */
public class GattEventCallback extends BluetoothGattCallback {
    /**
     * The BluetoothLeService object through which the events will be relayed.
     */
    public final BluetoothLeService service;

    /**
     * Creates a new GattEventCallback object.
     *
     * @param service The service to which all events should be relayed.
     */
    public GattEventCallback(BluetoothLeService service) {
        this.service = service;
    }

    /**
     * Called when a write of a Characteristic has been asked and the acceptance or refusal of the device noted.
     *
     * @param gatt           The GATT.
     * @param characteristic The Characteristic that was written.
     * @param status         The success status.
     */
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // only broadcast the write if it was successful
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothLeService.broadcastCharacteristicUpdate(this.service, "com.nix.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE", characteristic);
        }
    }

    /**
     * Called when a read of a Characteristic has been asked and the acceptance or refusal of the device noted.
     *
     * @param gatt           The GATT.
     * @param characteristic The Characteristic that was read.
     * @param status         The success status.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // only broadcast the read if it was successful
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothLeService.broadcastCharacteristicUpdate(this.service, "com.nix.sensorlib.ACTION_DATA_READ", characteristic);
        }

    }

    /**
     * Called when a write of a Descriptor has been asked and the acceptance or refusal of the device noted.
     *
     * @param gatt       The GATT.
     * @param descriptor The Descriptor that was written.
     * @param status     The success status.
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Failed descriptor writes are dropped with no broadcast, so listeners cannot tell them
        // from a write still pending.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothLeService.broadcastUpdate(this.service, "com.nix.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        }

    }

    /**
     * Called when a Characteristic has changed.
     *
     * @param gatt           The GATT.
     * @param characteristic The Characteristic that has changed.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Relayed unconditionally, because this callback carries no status.
        BluetoothLeService.broadcastCharacteristicUpdate(this.service, "com.nix.sensorlib.ACTION_DATA_CHANGED", characteristic);
    }

    /**
     * Called when the services of the device have been discovered
     *
     * @param gatt   The GATT.
     * @param status The success status.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Successful discovery ends the connect sequence. The counter is reset and the timer
            // is stopped so it cannot fire a reconnect later.
            BluetoothLeService.setConnectionAttempt(this.service, (short)0);
            BluetoothLeService.getConnectTimer(this.service).cancel();
            BluetoothLeService.broadcastUpdate(this.service, "com.nix.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        }

    }

    /**
     * Called when the GATT connection status change.
     *
     * @param gatt     The GATT.
     * @param status   The status of the operation.
     * @param newState The new state of the device.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String intentAction;

        // The timer is cancelled on every state change. Connecting and disconnecting states do
        // nothing beyond this cancel.
        BluetoothLeService.getConnectTimer(this.service).cancel();
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (BluetoothLeService.getBluetoothAdapter(this.service) != null) {
                // Scanning stops once a link exists. This is skipped if the service has no
                // adapter.
                BluetoothLeService.getBluetoothAdapter(this.service).stopLeScan(BluetoothLeService.getLeScanCallback(this.service));
            }

            BluetoothLeService.broadcastUpdate(this.service, "com.nix.sensorlib.ACTION_GATT_CONNECTED");
            BluetoothLeService.getBluetoothGatt(this.service).discoverServices();
            // Restarted so that a discovery that never completes still ends in the timeout
            // handler.
            BluetoothLeService.getConnectTimer(this.service).start();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Only status 133, the generic GATT error on Android, is retried, and only below five
            // attempts. Any other disconnect resets the counter and reports a final disconnect.
            if (status == 133 && BluetoothLeService.nextConnectionAttempt(this.service) < 5) {
                Log.e("BluetoothLeService", String.format(Locale.CANADA, "GATT error on connection attempt %d...", BluetoothLeService.getConnectionAttempt(this.service)));
                intentAction = "com.nix.sensorlib.ACTION_GATT_RECONNECT";
            } else {
                BluetoothLeService.setConnectionAttempt(this.service, (short)0);
                intentAction = "com.nix.sensorlib.ACTION_GATT_DISCONNECTED";
            }

            BluetoothLeService.broadcastUpdate(this.service, intentAction);
        }

    }
}
