package com.nix.nixsensor_lib;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.UUID;

import app.sensor.ble.ConnectTimeoutTimer;
import app.sensor.ble.GattEventCallback;
import app.sensor.ble.NoOpLeScanCallback;

/**
 * The sensor SDK's bound service: holds the one GATT link to a sensor and relays its events as
 * com.nix.sensorlib.ACTION_* local broadcasts, which app.sensor.ble.NixDevice receives.
 */
public class BluetoothLeService extends Service {

    public class LocalBinder extends Binder {
        public final BluetoothLeService outer = BluetoothLeService.this;
    }

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private final GattEventCallback gattCallback = new GattEventCallback(this);
    private final NoOpLeScanCallback leScanCallback = new NoOpLeScanCallback(this);
    private ConnectTimeoutTimer connectTimer;
    private short connectionAttempt = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        // Gives up on a connection, or on its service discovery, after 10 s
        connectTimer = new ConnectTimeoutTimer(this, 10000, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null)
            return false;

        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        connectTimer.start();
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    public void close() {
        if (bluetoothGatt == null)
            return;
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public BluetoothGattService getService(UUID uuid) {
        return bluetoothGatt == null ? null : bluetoothGatt.getService(uuid);
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return bluetoothGatt != null && bluetoothGatt.writeDescriptor(descriptor);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return bluetoothGatt != null && bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public boolean requestConnectionPriority(int priority) {
        return bluetoothGatt != null && bluetoothGatt.requestConnectionPriority(priority);
    }

    /**
     * Counts one more connection attempt and returns the new count.
     */
    public static short nextConnectionAttempt(BluetoothLeService service) {
        return ++service.connectionAttempt;
    }

    public static short getConnectionAttempt(BluetoothLeService service) {
        return service.connectionAttempt;
    }

    public static void setConnectionAttempt(BluetoothLeService service, short attempt) {
        service.connectionAttempt = attempt;
    }

    public static ConnectTimeoutTimer getConnectTimer(BluetoothLeService service) {
        return service.connectTimer;
    }

    public static BluetoothAdapter getBluetoothAdapter(BluetoothLeService service) {
        return service.bluetoothAdapter;
    }

    public static NoOpLeScanCallback getLeScanCallback(BluetoothLeService service) {
        return service.leScanCallback;
    }

    public static BluetoothGatt getBluetoothGatt(BluetoothLeService service) {
        return service.bluetoothGatt;
    }

    public static void broadcastUpdate(BluetoothLeService service, String action) {
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(action));
    }

    /**
     * The characteristic's value goes out three ways: as text, as upper-case hex without
     * separators, and as the bytes themselves.
     */
    public static void broadcastCharacteristicUpdate(BluetoothLeService service, String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        byte[] data = characteristic.getValue();
        if (data != null) {
            StringBuilder hex = new StringBuilder(data.length * 2);
            for (byte b : data)
                hex.append(String.format("%02X", b));
            intent.putExtra(EXTRA_DATA, new String(data));
            intent.putExtra(EXTRA_DATA_HEX, hex.toString());
            intent.putExtra(EXTRA_DATA_BYTE_ARRAY, data);
        }
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    private static final String EXTRA_UUID = "com.nix.sensorlib.EXTRA_UUID";
    private static final String EXTRA_DATA = "com.nix.sensorlib.EXTRA_DATA";
    private static final String EXTRA_DATA_HEX = "com.nix.sensorlib.EXTRA_DATA_HEX";
    private static final String EXTRA_DATA_BYTE_ARRAY = "com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY";
}
