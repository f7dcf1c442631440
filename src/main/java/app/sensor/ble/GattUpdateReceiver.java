package app.sensor.ble;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Translates service broadcasts into device steps; actions it does not list are ignored.
 */
public class GattUpdateReceiver extends BroadcastReceiver {
    public final NixDevice device;

    public GattUpdateReceiver(NixDevice device) {
        this.device = device;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String characteristicUUID = intent.getStringExtra(EXTRA_UUID);

        // Without an action nothing can be dispatched, so the broadcast is logged and dropped.
        if (action == null) {
            Log.e(LOG_TAG, "Error getting action in mGattUpdateReceiver");
            return;
        }

        switch (action) {
            case ACTION_GATT_CONNECTED:
                try {
                    // A failure here is logged and the connection goes on.
                    device.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error setting high connection priority");
                }
                break;
            case ACTION_GATT_SERVICES_DISCOVERED:
                // Posted rather than run directly, so the service check happens on the device
                // handler.
                device.handler.post(new ReadServices(this));
                break;
            case ACTION_DATA_READ: {
                device.onDataReceived(characteristicUUID, intent);

                // A read from this one characteristic also starts the background scan.
                if (characteristicUUID.compareTo("bebc401a-c4ba-e4a6-4422-dbb176d3a537") == 0x00) {
                    device.startBackgroundScan();
                }

                // Each read result triggers the next queued read until descriptorsDone is set, so
                // reads never overlap.
                if (!device.descriptorsDone) {
                    device.handler.post(new ReadNextCharacteristic(device));
                }
            }
                break;
            case ACTION_DATA_CHANGED:
                device.onDataReceived(characteristicUUID, intent);
                break;
            case ACTION_DATA_DESCRIPTOR_WRITE:
                // Each completed descriptor write moves on to the next notification, one at a
                // time.
                NixDevice.enableNextNotification(device);
                break;
            case ACTION_DATA_CHARACTERISTIC_WRITE:
                device.onCharacteristicWritten(characteristicUUID, intent);
                break;
            case ACTION_GATT_DISCONNECTED:
                try {
                    // A failure here is logged but does not stop the disconnect below.
                    device.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Error resetting connection priority");
                }
                device.disconnect();
                break;
            case ACTION_GATT_RECONNECT: {
                // Both go to the same handler, and the connect is delayed 100 ms, so the close
                // runs first.
                device.handler.post(new ReconnectAfterClose(this));
                device.handler.postDelayed(new ReconnectGatt(this), 100);
            }
        }
    }

    private static final String EXTRA_UUID = "com.nix.sensorlib.EXTRA_UUID";

    private static final String ACTION_GATT_CONNECTED = "com.nix.sensorlib.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "com.nix.sensorlib.ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_RECONNECT = "com.nix.sensorlib.ACTION_GATT_RECONNECT";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nix.sensorlib.ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_READ = "com.nix.sensorlib.ACTION_DATA_READ";
    private static final String ACTION_DATA_CHANGED = "com.nix.sensorlib.ACTION_DATA_CHANGED";
    private static final String ACTION_DATA_DESCRIPTOR_WRITE = "com.nix.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE";
    private static final String ACTION_DATA_CHARACTERISTIC_WRITE = "com.nix.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE";

    private static final String LOG_TAG = "NixDevice";
}
