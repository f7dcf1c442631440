package app.sensor.ble;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nix.nixsensor_lib.BluetoothLeService;

/**
 * Stores the bound service on the device, then starts the connect sequence.
 */
public class DeviceServiceConnection implements ServiceConnection {
    public final NixDevice device;

    public DeviceServiceConnection(NixDevice device) {
        this.device = device;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {
        // The binder must be a BluetoothLeService.LocalBinder, or this cast throws
        // ClassCastException.
        device.bluetoothService = ((BluetoothLeService.LocalBinder) service).outer;
        // Posted only after bluetoothService is set, so the task can use it.
        device.handler.post(new ConnectTask(this));
    }

    /**
     * bluetoothService keeps its last value after the service disconnects.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
}
