/*
 * Dispatches the clicks of four ScanFragment controls through one listener class, chosen by kind.
 * Kind 0 starts a scan and kind 1 shows the device list. Kind 2 records the match at the centre
 * and passes it to the fragment's match filter. Kind 3 opens a DeviceFragment for the scanner's
 * current device in the nearest NavigationFragment. Every branch casts target to ScanFragment, so
 * the target must be one. Any other kind throws a NullPointerException.
 */
package app.devices;

import android.view.View;

import app.color.contrast.ColorMatch;
import app.scan.device.Device;
import app.navigation.NavigationFragment;

import com.bratavan.scan.device.DeviceScanner;

import kotlin.jvm.functions.Function1;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    // The device stays null when there is no scanner or no current device, and
                    // then the click does nothing.
                    Device device = null;
                    if (kind != 3) {
                        throw null;
                    }
                    ScanFragment fragment = (ScanFragment)this.target;
                    DeviceScanner scanner = fragment.getScanner();
                    if (scanner != null) {
                        device = scanner.getCurrentDevice();
                    }
                    if (device != null) {
                        NavigationFragment navigationFragment = NavigationFragment.Companion.findParent(fragment);
                        // With no NavigationFragment ancestor, nothing is pushed.
                        if (navigationFragment != null) {
                            navigationFragment.pushFragment(DeviceFragment.newInstance(device), true);
                        }
                    }
                }
                else {
                    ScanFragment fragment = (ScanFragment)this.target;
                    ColorMatch match = fragment.centeredMatch();
                    if (match != null) {
                        // The match is recorded before the filter sees it, and the filter runs
                        // only when one is set.
                        fragment.recordMatch(match, true);
                        Function1<ColorMatch, Boolean> filter = fragment.getMatchFilter();
                        if (filter != null) {
                            // The filter's Boolean result is ignored.
                            filter.invoke(match);
                        }
                    }
                }
            }
            else {
                ScanFragment fragment = (ScanFragment)this.target;
                fragment.showDeviceList();
            }
        }
        else {
            ScanFragment fragment = (ScanFragment)this.target;
            fragment.startScan();
        }
    }
}
