package app.sensor.ble;

import java.util.ArrayList;

import app.util.SensorSdkUtils;

/**
 * Hands the scan colors to a waiting scan request, then marks the listener seen.
 */
public class ReportScanComplete implements Runnable {
    public final NixDevice device;
    public final ArrayList colors;

    public ReportScanComplete(NixDevice device, ArrayList colors) {
        this.device = device;
        this.colors = colors;
    }

    @Override
    public void run() {
        app.bluetooth.scan.NixDevice btDevice = (app.bluetooth.scan.NixDevice) device.listener;

        // Cleared after completing, so a later report cannot complete the same request again.
        if (btDevice.scanDeferred != null) {
            SensorSdkUtils.completeDeferred(btDevice.scanDeferred, colors);
        }
        btDevice.scanDeferred = null;
        // Runs whether or not a scan request was waiting.
        btDevice.markSeen();
    }
}
