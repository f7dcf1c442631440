package unnamed;

import android.view.View;

import app.color.contrast.ColorMatch;
import app.devices.DeviceFragment;
import app.devices.ScanFragment;
import app.scan.device.Device;
import app.navigation.NavigationFragment;

import com.bratavan.scan.device.DeviceScanner;

import f.b.a.b_2;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int n, Object target) {
        this.kind = n;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // kind 0 starts a scan, 1 shows the device list, 2 matches the centre colour, and 3 opens
        // the current device. Any other value throws.
        int n = this.kind;
        if (n != 0) {
            if (n != 1) {
                if (n != 2) {
                    Device device = null;
                    if (n != 3) {
                        throw null;
                    }
                    ScanFragment fragment = (ScanFragment)this.target;
                    DeviceScanner scanner = ScanFragment.getScanner(fragment);
                    if (scanner != null) {
                        device = scanner.getCurrentDevice();
                    }
                    // Nothing happens when there is no scanner or no current device.
                    if (device != null) {
                        NavigationFragment navigationFragment = NavigationFragment.Companion.findParent(fragment);
                        if (navigationFragment != null) {
                            navigationFragment.pushFragment(DeviceFragment.newInstance(device), true);
                        }
                    }
                }
                else {
                    ScanFragment fragment = (ScanFragment)this.target;
                    ColorMatch match = ScanFragment.getCenterMatch(fragment);
                    if (match != null) {
                        // The match is applied first and is then passed on only if a filter is
                        // set.
                        ScanFragment.matchColor(fragment, match, true);
                        b_2 filter = fragment.matchFilter;
                        if (filter != null) {
                            filter.a(match);
                        }
                    }
                }
            }
            else {
                ScanFragment fragment = (ScanFragment)this.target;
                ScanFragment.showDeviceList(fragment);
            }
        }
        else {
            ScanFragment fragment = (ScanFragment)this.target;
            ScanFragment.startScan(fragment);
        }
    }
}
