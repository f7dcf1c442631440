package app.sensor.ble;

public class AbortTask implements Runnable {
    public final NixDevice owner;

    public AbortTask(NixDevice owner) {
        this.owner = owner;
    }

    public void run() {
        // warned is set before scan command 255 is written. ResumeTask clears it after writing 0.
        owner.warned = true;
        owner.writeScanCommand((short)255);
    }
}
