package app.sensor.ble;

import app.scan.device.DeviceError;
import app.scan.device.DeviceState;
import app.util.SensorSdkUtils;
import common.util.Utils;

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

        // The connect request is completed, and no scan or activation request still waiting is dropped
        // without completion.
        if (l.connectDeferred != null) {
            SensorSdkUtils.completeDeferred(l.connectDeferred, kotlin.Unit.INSTANCE);
        }
        if (l.scanDeferred != null)
            Utils.INSTANCE.reject(l.scanDeferred, DeviceError.NotConnected);
        if (l.activationDeferred != null)
            Utils.INSTANCE.reject(l.activationDeferred, DeviceError.NotConnected);
        l.connectDeferred = null;
        l.scanDeferred = null;
        l.activationDeferred = null;
        l.nativeDevice = null;

        l.updateState(DeviceState.Disconnected);
    }
}
