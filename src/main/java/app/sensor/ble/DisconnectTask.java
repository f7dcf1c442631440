package app.sensor.ble;

import app.scan.device.DeviceListener;
import app.scan.device.bluetooth.BluetoothSensor;

public class DisconnectTask implements Runnable {
    public final SensorDevice owner;

    public DisconnectTask(SensorDevice owner) {
        this.owner = owner;
    }

    public void run() {
        // listener must be a BluetoothSensor. Its own listener is notified only after disconnect
        // returns.
        BluetoothSensor btDevice = (BluetoothSensor)owner.listener;
        btDevice.disconnect();
        DeviceListener listener = btDevice.listener;
        if (listener != null)
            listener.onDeviceChanged(btDevice);
    }
}
