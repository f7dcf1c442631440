/*
 * A countdown that acts only on expiry. When it finishes and the attempt count from
 * nextConnectionAttempt is below 5, it logs, disconnects and broadcasts a reconnect action.
 * Otherwise it resets the count to 0 and broadcasts a disconnect.
 */
package app.sensor.ble;

import android.os.CountDownTimer;
import android.util.Log;

import com.nix.nixsensor_lib.BluetoothLeService;

import java.util.Locale;

public class ConnectTimeoutTimer extends CountDownTimer {
    public final BluetoothLeService service;

    public ConnectTimeoutTimer(BluetoothLeService service, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.service = service;
    }

    public void onFinish() {
        // Five is the cap on the count returned here; at or past that point the else branch ends
        // the retries.
        if (BluetoothLeService.nextConnectionAttempt(this.service) < 5) {
            // The fixed locale keeps the formatting of the attempt number the same on every
            // device.
            Log.e("BluetoothLeService", String.format(Locale.CANADA, "Connection timeout on attempt %d...", BluetoothLeService.getConnectionAttempt(this.service)));
            this.service.disconnect();
            BluetoothLeService.broadcastUpdate(this.service, "com.nix.sensorlib.ACTION_GATT_RECONNECT");
        } else {
            // The count is reset so that a later connection cycle starts counting from zero again.
            BluetoothLeService.setConnectionAttempt(this.service, (short)0);
            BluetoothLeService.broadcastUpdate(this.service, "com.nix.sensorlib.ACTION_GATT_DISCONNECTED");
        }

    }

    /**
     * Left empty because no action is taken on each tick.
     */
    public void onTick(long millisUntilFinished) {
    }
}
