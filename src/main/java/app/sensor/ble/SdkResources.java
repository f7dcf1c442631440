/*
 * Re-exposes two XML resource ids from the generated R class.
 */
package app.sensor.ble;

public final class SdkResources {
    public static final int nix_backup_scheme = R.xml.nix_backup_scheme;
    public static final int nix_sdk_tracker = R.xml.nix_sdk_tracker;
}
