package app.sensor.ble;

public class BlinkOffTask implements Runnable {
    public final NixDevice owner;

    public BlinkOffTask(NixDevice device) {
        this.owner = device;
    }

    public void run() {
        // Writes scan command 0, the counterpart of BlinkOnTask's 255, before clearing blinking.
        owner.writeScanCommand((short)0);
        owner.blinking = false;
        // owner.listener must be the app's NixDevice, or this cast throws.
        app.bluetooth.scan.NixDevice btDevice = (app.bluetooth.scan.NixDevice) owner.listener;
        org.jdeferred2.impl.DeferredObject deferred = btDevice.activationDeferred;
        if (deferred != null)
            app.util.SensorSdkUtils.completeDeferred(deferred, kotlin.Unit.INSTANCE);
        btDevice.markSeen();
    }
}
