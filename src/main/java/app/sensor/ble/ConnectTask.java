/*
 * Runs a connection start for its owner's device: it asks the Bluetooth service to connect to the
 * device's address, then marks the app-side device as Connecting, tells that device's listener
 * about the change, and marks the device as seen.
 */
package app.sensor.ble;

import app.scan.device.DeviceListener;
import app.scan.device.DeviceState;

public class ConnectTask implements Runnable  {
    public final DeviceServiceConnection owner;

    public ConnectTask(DeviceServiceConnection owner) {
        this.owner = owner;
    }

    public void run() {
        NixDevice device = owner.device;
        device.bluetoothService.connect(device.address);
        // device.listener must be the app's NixDevice, or this cast throws.
        app.bluetooth.scan.NixDevice btDevice = (app.bluetooth.scan.NixDevice)owner.device.listener;

        btDevice.updateState(DeviceState.Connecting);
        DeviceListener listener = btDevice.listener;
        // The listener is optional, and the state change and markSeen happen even when none is
        // set.
        if (listener != null)
            listener.onDeviceChanged(btDevice);
        btDevice.markSeen();
    }
}
