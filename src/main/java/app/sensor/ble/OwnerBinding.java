package app.sensor.ble;

/**
 * A DeviceCallback bound to the NixDevice it was created for.
 */
public class OwnerBinding implements DeviceCallback {
    /**
     * The device this callback belongs to.
     */
    public final NixDevice owner;

    /**
     * Creates a new OwnerBinding for a device.
     *
     * @param connection The device this callback belongs to.
     */
    public OwnerBinding(NixDevice connection) {
        // The owner cannot change after construction, since the field is final.
        this.owner = connection;
    }

    @Override
    public void onAuthorized() {
        owner.reportConnected();
    }

    @Override
    public void onRejected() {
        owner.startBackgroundReading();
    }
}
