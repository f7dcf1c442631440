package app.sensor.ble;

import app.scan.device.DeviceState;
import app.util.ThreadUtils;

/**
 * Resets the listener after a disconnect and sets its state last.
 */
public class ReportDisconnected implements Runnable {
    public final NixDevice device;

    public ReportDisconnected(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        app.bluetooth.scan.NixDevice l = (app.bluetooth.scan.NixDevice) device.listener;

        if (l.connectDeferred != null) {
            // Only the connect request is completed; the scan and activation requests are dropped
            // without completion.
            ThreadUtils.completeDeferred(l.connectDeferred, kotlin.Unit.INSTANCE);
        }
        l.connectDeferred = null;
        l.scanDeferred = null;
        l.activationDeferred = null;
        l.nativeDevice = null;

        l.updateState(DeviceState.Disconnected);
    }
}
