package app.sensor.ble;

import app.scan.device.bluetooth.BluetoothSensor;

public class ResumeTask implements Runnable {
    public final SensorDevice owner;

    public ResumeTask(SensorDevice device) {
        this.owner = device;
    }

    public void run() {
        // Writes scan command 0, the counterpart of AbortTask's 255, before clearing warned.
        owner.writeScanCommand((short)0);
        owner.warned = false;
        // owner.listener must be a BluetoothSensor, or this cast throws.
        BluetoothSensor btDevice = (BluetoothSensor) owner.listener;
        String logTag = btDevice.logTag;
        g.a.a.e_2 deferred = btDevice.activationDeferred;
        if (deferred != null)
            app.util.ThreadUtils.completeDeferred(deferred, f.j.a);
        btDevice.disconnect();
    }
}
