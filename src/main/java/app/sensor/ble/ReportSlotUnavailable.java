package app.sensor.ble;

import java.util.Locale;

/**
 * Reports error code 3 naming the unavailable slot.
 */
public class ReportSlotUnavailable implements Runnable {
    public final NixDevice device;
    public final int slot;

    public ReportSlotUnavailable(NixDevice device, int slot) {
        this.device = device;
        this.slot = slot;
    }

    @Override
    public void run() {
        device.listener.onError(3, String.format(Locale.CANADA, "Calibration slot %d unavailable", slot));
    }
}
