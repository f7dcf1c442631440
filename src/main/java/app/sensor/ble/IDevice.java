package app.sensor.ble;

/**
 * What a NixDevice reports to its client: errors and warnings by code, Bluetooth errors, and that
 * the device is ready to scan.
 */
public interface IDevice {
    void onError(int code, String message);

    void onBluetoothError(int code, String message);

    default void onWarning(int code, String message) {
    }

    default void onDeviceReady() {
    }
}
