package app.sensor.ble;

public class BlinkOnTask implements Runnable {
    public final NixDevice owner;

    public BlinkOnTask(NixDevice owner) {
        this.owner = owner;
    }

    public void run() {
        // blinking is set before scan command 255 is written. BlinkOffTask clears it after writing 0.
        owner.blinking = true;
        owner.writeScanCommand((short)255);
    }
}
