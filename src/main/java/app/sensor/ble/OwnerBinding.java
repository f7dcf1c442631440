package app.sensor.ble;

/**
 * A DeviceCallback bound to the SensorDevice it was created for.
 */
public class OwnerBinding implements DeviceCallback {
    /**
     * The device this callback belongs to.
     */
    public final SensorDevice owner;

    /**
     * Creates a new OwnerBinding for a device.
     *
     * @param connection The device this callback belongs to.
     */
    public OwnerBinding(SensorDevice connection) {
        // The owner cannot change after construction, since the field is final.
        this.owner = connection;
    }
}
