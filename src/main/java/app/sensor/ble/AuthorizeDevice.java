package app.sensor.ble;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import app.util.SensorSdkUtils;

/**
 * Checks whether this device serial is approved, first from saved preferences and then through a
 * remote check.
 */
public class AuthorizeDevice implements Runnable {
    public final NixDevice device;
    public final DeviceCallback callback;

    public AuthorizeDevice(NixDevice device, DeviceCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Without a callback there is nobody to notify, so no check is made.
        if (callback == null) {
            return;
        }

        Context applicationContext = device.context;
        String serial = device.serialNumber;
        // The cache key combines the device id and the serial, so an approval applies only to that
        // pair.
        String prefsKey = SensorSdkUtils.hash(SensorSdkUtils.getDeviceId(applicationContext) + serial);
        boolean authenticated = false;

        // A stored true skips the network request entirely.
        if (applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getBoolean(prefsKey, false)) {
            authenticated = true;
        } else {
            String URL = UNIQUE_URL + SensorSdkUtils.getDeviceId(applicationContext) + SERIAL + serial;

            HttpsURLConnection conn = null;
            try {
                URL url = new URL(URL);
                conn = (HttpsURLConnection) url.openConnection();
                // Connect and read each give up after 10 seconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

                for (String line; (line = reader.readLine()) != null; ) {
                    // The first line containing the approval marker approves the serial and ends
                    // the read.
                    if (line.contains(RESPONSE_TRUE)) {
                        SensorSdkUtils.saveApprovedSerial(applicationContext, serial);
                        authenticated = true;
                        break;
                    }
                }

                reader.close();
            } catch (SocketTimeoutException timeoutException) {
                timeoutException.printStackTrace();
                Log.e("Utils", "URL authentication timeout");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        if (authenticated) {
            callback.onAuthorized();
        } else {
            callback.onRejected();
        }
    }

    // used for serial number authentication
    private static final String PREFS_FILE = "com.nix.nixsensor_lib.devices";
    private static final String UNIQUE_URL = "https://serial-check.example/serial/check.php?UUID=";
    private static final String SERIAL = "&SERIAL=";
    private static final String RESPONSE_TRUE = "APPROVED: True";
}
