package app.sensor.ble;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Marks the device initialized only when its label contains one of the configured allocation ids.
 */
public class CheckAllocations implements Runnable {
    public final NixDevice device;

    public CheckAllocations(NixDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        Context context = device.context;
        String label = device.label;

        List<String> allocations = Arrays.asList(context.getResources().getStringArray(R.array.paradox_allocations));

        boolean valid = false;
        for (String id : allocations) {
            // Substring match, not equality; an empty allocation list always leaves valid false.
            if (label.contains(id)) {
                valid = true;
                break;
            }
        }

        device.initialized = valid;
    }
}
