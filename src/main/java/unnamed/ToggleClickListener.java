package unnamed;

import android.view.View;

import app.devices.DeviceFragment;
import app.devices.DevicesFragment;
import app.scan.device.Device;
import app.navigation.NavigationFragment;

import f.b.b.h;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ToggleClickListener(int n, Object target) {
        this.kind = n;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // kind 0 opens the device through the fragment and kind 1 pushes a device page onto
        // navigation. Any other value throws.
        int n = this.kind;
        if (n != 0) {
            if (n != 1) {
                throw null;
            }
            if (DevicesFragment.DeviceViewHolder.getDevice((DevicesFragment.DeviceViewHolder)this.target) != null) {
                NavigationFragment navigationFragment = NavigationFragment.Companion.findParent(((DevicesFragment.DeviceViewHolder)this.target).getFragment());
                // Without an enclosing navigation fragment, the click does nothing.
                if (navigationFragment != null) {
                    Device device = DevicesFragment.DeviceViewHolder.getDevice((DevicesFragment.DeviceViewHolder)this.target);
                    // The device is read again after the first check. A null here ends in h.a()
                    // and a thrown NullPointerException.
                    if (device != null) {
                        navigationFragment.pushFragment(DeviceFragment.newInstance(device), true);
                    }
                    else {
                        h.a();
                        throw null;
                    }
                }
            }
        }
        else if (DevicesFragment.DeviceViewHolder.getDevice((DevicesFragment.DeviceViewHolder)this.target) != null) {
            DevicesFragment.DeviceViewHolder holder = (DevicesFragment.DeviceViewHolder)this.target;
            DevicesFragment fragment = holder.getFragment();
            Device device = DevicesFragment.DeviceViewHolder.getDevice(holder);
            if (device != null) {
                DevicesFragment.openDevice(fragment, device);
            }
            else {
                h.a();
                throw null;
            }
        }
    }
}
