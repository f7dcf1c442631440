package app.sensor.ble;

/**
 * The outcome of the serial check (AuthorizeDevice).
 */
public interface DeviceCallback {
    void onAuthorized();

    void onRejected();
}
