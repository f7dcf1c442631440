/*
 * Handles clicks on a DevicesFragment.DeviceViewHolder row. Kind 0 selects the row's device in its
 * fragment, and kind 1 opens a DeviceFragment for that device in the nearest NavigationFragment.
 * Both kinds do nothing when the row holds no device. Any other kind throws a
 * NullPointerException.
 */
package app.devices;

import android.view.View;

import app.scan.device.Device;
import app.navigation.NavigationFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ToggleClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            if (kind != 1) {
                throw null;
            }
            if (((DevicesFragment.DeviceViewHolder)this.target).getDevice() != null) {
                // Without a NavigationFragment ancestor, the click is ignored and no device is
                // opened.
                NavigationFragment navigationFragment = NavigationFragment.Companion.findParent(((DevicesFragment.DeviceViewHolder)this.target).getFragment());
                if (navigationFragment != null) {
                    Device device = ((DevicesFragment.DeviceViewHolder)this.target).getDevice();
                    // The device is read again after the first check. A null here ends in Intrinsics.throwNpe()
                    // and a thrown NullPointerException.
                    if (device != null) {
                        navigationFragment.pushFragment(DeviceFragment.newInstance(device), true);
                    }
                    else {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                }
            }
        }
        else if (((DevicesFragment.DeviceViewHolder)this.target).getDevice() != null) {
            // As in kind 1, the device is checked and then read again, and a null on the second
            // read ends in a NullPointerException.
            DevicesFragment.DeviceViewHolder holder = (DevicesFragment.DeviceViewHolder)this.target;
            DevicesFragment fragment = holder.getFragment();
            Device device = holder.getDevice();
            if (device != null) {
                fragment.selectDevice(device);
            }
            else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }
}
