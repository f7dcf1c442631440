package app.sensor.ble;

import java.util.ArrayList;

import app.util.SensorSdkUtils;

/**
 * Hands the scan colors to a waiting scan request, then disconnects.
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
        app.bluetooth.scan.NixDevice l = (app.bluetooth.scan.NixDevice) device.listener;

        // Cleared after completing, so a later report cannot complete the same request again.
        if (l.scanDeferred != null) {
            SensorSdkUtils.completeDeferred(l.scanDeferred, colors);
        }
        l.scanDeferred = null;
        // Runs whether or not a scan request was waiting.
        l.disconnect();
    }
}
