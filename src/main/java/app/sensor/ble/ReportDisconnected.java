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
        app.bluetooth.scan.NixDevice btDevice = (app.bluetooth.scan.NixDevice) device.listener;

        // The connect request is completed, and no scan or activation request still waiting is dropped
        // without completion.
        if (btDevice.connectDeferred != null) {
            SensorSdkUtils.completeDeferred(btDevice.connectDeferred, kotlin.Unit.INSTANCE);
        }
        if (btDevice.scanDeferred != null)
            Utils.INSTANCE.reject(btDevice.scanDeferred, DeviceError.NotConnected);
        if (btDevice.activationDeferred != null)
            Utils.INSTANCE.reject(btDevice.activationDeferred, DeviceError.NotConnected);
        btDevice.connectDeferred = null;
        btDevice.scanDeferred = null;
        btDevice.activationDeferred = null;
        btDevice.nativeDevice = null;

        btDevice.updateState(DeviceState.Disconnected);
    }
}
