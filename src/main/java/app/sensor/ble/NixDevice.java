/*
 * Manages one colour sensor connected over Bluetooth LE through a bound BluetoothLeService, with
 * GATT results handled in onDataReceived and onCharacteristicWritten by characteristic UUID. After
 * services are discovered, checkServices queues the characteristics to read and those to enable
 * notifications on. enableNextNotification then works through the notification stack, and once it
 * is empty it marks the device ready and either reports it or authorizes it. startScanModes
 * validates the requested modes and can check ambient light first, then startColorScan writes one
 * LED command per mode. Each data notification appends a reading until there is one per mode, and
 * then calibrated results are reported. Most work is posted to a main-looper Handler, and a new
 * instance disconnects the previous one held in a static weak reference.
 */
package app.sensor.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nix.nixsensor_lib.BluetoothLeService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.UUID;

public class NixDevice {

    /**
     * Client callback target; checkServices and onDataReceived call its onError and onWarning
     * directly, with codes 1 to 12 for missing characteristics and 5 for the temperature warning.
     */
    public IDevice listener;
    public Context context;
    /**
     * Only the address is kept from the BluetoothDevice passed to the constructor.
     */
    public String address;
    /**
     * Stays null until assigned elsewhere; requestConnectionPriority returns early while it is
     * null, and disconnect tolerates it being null.
     */
    public BluetoothLeService bluetoothService;
    /**
     * Static slot for the most recent device; the constructor disconnects whatever it still refers
     * to, and disconnect clears it. Being weak, it alone does not keep a device alive.
     */
    public static WeakReference<NixDevice> instance;
    /**
     * Battery percentages from the battery characteristic, created with a bound of 10;
     * getBatteryLevel averages whatever it currently holds.
     */
    public BoundedQueue<Integer> averageWindow;
    /**
     * readings, selectedModes and readingTemperatures are parallel lists rebuilt by
     * startScanModes; readings gains one three-value entry per data notification, and
     * startColorScan uses its size as the index of the next mode.
     */
    public ArrayList<int[]> readings;
    public ArrayList<Integer> selectedModes;
    public ArrayList<Integer> readingTemperatures;
    /**
     * Both are Stacks, so pop returns the most recently added characteristic;
     * enableNextNotification therefore enables notifications in the reverse of the order in which
     * checkServices queued them.
     */
    public Stack<BluetoothGattCharacteristic> notifyQueue = new Stack<>();
    public Stack<BluetoothGattCharacteristic> readQueue = new Stack<>();
    public boolean sensorReady;
    /**
     * Set true only in enableNextNotification, when notifyQueue has been emptied.
     */
    public boolean descriptorsDone = false;

    /**
     * Calibration coefficient sets, one per scan mode: mode n uses coeffXn, coeffYn and coeffZn.
     * Set 1 is always read; sets 2 to 4 stay null when the device lacks their X characteristic,
     * which startScanModes checks for mini2.
     */
    public byte[] coeffX1, coeffY1, coeffZ1;
    public byte[] coeffX2, coeffY2, coeffZ2;
    public byte[] coeffX3, coeffY3, coeffZ3;
    public byte[] coeffX4, coeffY4, coeffZ4;
    /**
     * Indexed by mode minus one. Entries 2 and 3 start at 0xFFFF and are replaced by the values
     * read from the 4020 and 4021 characteristics; entries 0 and 1 keep their initial values.
     */
    public int[] sensorTypes = new int[]{4, 9, 0xFFFF, 0xFFFF};
    /**
     * Both temperatures are little-endian unsigned 16-bit values from 0 to 65535; while
     * deviceTemperature is still 0, onDataReceived skips temperature compensation.
     */
    public int ambientTemperature;
    public int deviceTemperature;
    public String modelName;
    public String hardwareRevision, firmwareRevision, softwareRevision;
    public String label;
    public String serialNumber;

    /**
     * model stays other until the name characteristic is read; state starts disconnected, but the
     * constructor sets it to connecting straight away.
     */
    public DeviceModel model = DeviceModel.other;
    public ConnectionState state = ConnectionState.disconnected;
    /**
     * Bound to the main looper in the constructor, so every posted task runs on the main thread in
     * posting order.
     */
    public Handler handler;
    /**
     * Compared with the largest of the three values in the ambient reading: anything above 50 ends
     * the scan as ambient light detected.
     */
    public int ambientThreshold = 50;
    /**
     * colorCompensation is set by setColorCompensation. When blinking is true, scan-command writes
     * trigger no ready check. initialized chooses between reportConnected and the authorization
     * thread once notifications are enabled.
     */
    public boolean colorCompensation = false;
    public boolean blinking = false;
    public boolean initialized = false;

    /**
     * Order matters here: the tracker must exist before any event is sent, and the previous
     * instance is disconnected before instance is replaced, because disconnect sets the static
     * field to null and would otherwise clear the new reference.
     */
    public NixDevice(Context context, BluetoothDevice device, IDevice client) {

        String address = device.getAddress();

        // A NoClassDefFoundError while creating the tracker is turned into a RuntimeException, so
        // construction fails at once rather than at the first analytics event.
        try {
            // tracker is static, so each new device replaces the one tracker shared by all
            // instances.
            tracker = GoogleAnalytics.getInstance(context).newTracker(SdkResources.nix_sdk_tracker);
        } catch (java.lang.NoClassDefFoundError e) {
            throw new RuntimeException("Unable to resolve Google Analytics dependency. Make sure to declare dependency in app level build.gradle");
        }

        state = ConnectionState.connecting;

        this.context = context;
        this.address = address;
        this.listener = client;
        handler = new Handler(this.context.getMainLooper());
        averageWindow = new BoundedQueue<>(10);

        // Only one device is kept active: a previous instance that is still reachable is
        // disconnected before this one takes its place.
        if (instance != null) {
            if (instance.get() != null)
                instance.get().disconnect();
        }

        instance = new WeakReference<>(this);

        // serviceConnection and receiver are field initializers, which Java runs before the
        // constructor body, so both exist here. If bindService returns false, the exception is
        // thrown before the receiver is registered.
        if (!this.context.bindService(new Intent(this.context, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new RuntimeException("Can't start " + BluetoothLeService.class.getSimpleName() + ". Did you forget to declare it in manifest?");
        }

        // Eight GATT actions are subscribed through LocalBroadcastManager; disconnect undoes the
        // registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nix.sensorlib.ACTION_GATT_CONNECTED");
        filter.addAction("com.nix.sensorlib.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.nix.sensorlib.ACTION_GATT_RECONNECT");
        filter.addAction("com.nix.sensorlib.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.nix.sensorlib.ACTION_DATA_READ");
        filter.addAction("com.nix.sensorlib.ACTION_DATA_CHANGED");
        filter.addAction("com.nix.sensorlib.ACTION_DATA_DESCRIPTOR_WRITE");
        filter.addAction("com.nix.sensorlib.ACTION_DATA_CHARACTERISTIC_WRITE");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }

    /**
     * In this class it is called only from enableNextNotification, when state is already ready and
     * initialized is true. ReportDeviceReady runs first, then PostConnectTask 750 ms later on the
     * same handler.
     */
    public final void reportConnected() {
        handler.post(new ReportDeviceReady(this));
        handler.postDelayed(new PostConnectTask(this), 750L);

        // Report to Google Analytics
        String version = app.util.AndroidUtils.getVersionName(context);

        // Because state is ready, getModel is not null here; an unread firmwareRevision prints as
        // the text null. Example: model pro2, firmware 1.2 and no label give pro2,1.2, with an
        // empty last field.
        String operation = String.format(Locale.CANADA, "%s,%s,%s", getModel(), getFirmwareRevision(), getLabel());
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction("device_connected");
        builder.setCategory(version);
        builder.setLabel(operation);
        tracker.send(builder.build());
    }

    /**
     * Never returns null: an unread label becomes the empty string.
     */
    public String getLabel() {
        return label == null ? "" : label;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    /**
     * Returns null until the connecting phase ends, so a caller during service discovery or the
     * first reads gets null; after that the model is returned as lower-case text, with other as
     * the fallback.
     */
    public String getModel() {
        if (state == ConnectionState.disconnected || state == ConnectionState.connecting)
            return null;

        switch (model) {
            case mini:
                return "mini";
            case mini2:
                return "mini2";
            case pro:
                return "pro";
            case pro2:
                return "pro2";
            case qc:
                return "qc";
            default:
                return "other";
        }
    }

    /**
     * Integer-averages the stored percentages, then maps 40 to 0 and 100 to 100 linearly as (avg -
     * 40) / 0.6, clamped to 0..100. Example: values 70 and 71 average to 70 by integer division,
     * giving 30 / 0.6 = 50. An average of 99 gives 98.33, returned as 98, and anything at or below
     * 40 gives 0.
     */
    public int getBatteryLevel() {
        if (averageWindow.size() == 0)
            return 0; // no average available if reading not started

        int total = 0;

        for (Integer measured : averageWindow) {
            total += measured;
        }

        total /= averageWindow.size();

        double ratio = (total - 40.0) / 0.60;

        if (ratio < 0)
            ratio = 0;
        else if (ratio > 100)
            ratio = 100;

        // Adding 0.5 before the int cast rounds halves up, which is plain rounding here because
        // ratio is never negative.
        return (int) (ratio + 0.5);
    }

    /**
     * For each known service, queues the characteristics to read and those to notify on. At the
     * first required characteristic that is missing, it calls onError with a code from 1 to 12,
     * disconnects, and returns before ReadNextCharacteristic is posted. Services with unknown
     * UUIDs are only logged, and a null list does nothing at all.
     */
    public final void checkServices(List<BluetoothGattService> services) {
        if (services == null)
            return;

        for (BluetoothGattService service : services) {

            final String uuid = service.getUuid().toString();
            switch (uuid) {
                // 0x1800 and 0x2A00 are the standard GATT Generic Access service and Device Name
                // characteristic; the name read here later decides the model.
                case "00001800-0000-1000-8000-00805f9b34fb": {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                    if (characteristic != null) {
                        readQueue.add(characteristic);
                    } else {
                        listener.onError(1, "Name characteristic not found");
                        disconnect();
                        return;
                    }
                }
                break;
                // The battery characteristic is queued for both notification and reading, so the
                // first level and later changes all arrive in the same onDataReceived branch.
                case "0000180f-0000-1000-8000-00805f9b34fb": {
                    BluetoothGattCharacteristic batteryCharacteristic = service.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));

                    if (batteryCharacteristic != null) {
                        notifyQueue.add(batteryCharacteristic);
                        handler.post(new EnableNotification(this, batteryCharacteristic));
                        readQueue.add(batteryCharacteristic);
                    } else {
                        listener.onError(2, "Battery characteristic not found");
                        disconnect();
                        return;
                    }
                }
                break;
                // All four device-information characteristics are required; any one that is
                // missing ends the check with its own error code.
                case "0000180a-0000-1000-8000-00805f9b34fb": {
                    BluetoothGattCharacteristic readableCharacteristic;

                    readableCharacteristic = service.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                    if (readableCharacteristic != null) {
                        readQueue.add(readableCharacteristic);
                    } else {
                        listener.onError(3, "H/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    readableCharacteristic = service.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                    if (readableCharacteristic != null) {
                        readQueue.add(readableCharacteristic);
                    } else {
                        listener.onError(4, "F/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    readableCharacteristic = service.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                    if (readableCharacteristic != null) {
                        readQueue.add(readableCharacteristic);
                    } else {
                        listener.onError(5, "S/W revision characteristic not found");
                        disconnect();
                        return;
                    }

                    readableCharacteristic = service.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                    if (readableCharacteristic != null) {
                        readQueue.add(readableCharacteristic);
                    } else {
                        listener.onError(6, "Manufacturer info characteristic not found");
                        disconnect();
                        return;
                    }
                }
                break;
                // This service carries the scan machinery: 4004 is notified and read, 4002
                // delivers readings by notification only, and 400b to 400e (X, Y and Z for set 1,
                // plus the serial) are required reads. The groups after them are optional.
                case "bebc4000-c4ba-e4a6-4422-dbb176d3a537": {
                    BluetoothGattCharacteristic usbCharacteristic = service.getCharacteristic(UUID.fromString("bebc4004-c4ba-e4a6-4422-dbb176d3a537"));

                    if (usbCharacteristic != null) {
                        notifyQueue.add(usbCharacteristic);
                        handler.post(new EnableNotification(this, usbCharacteristic));
                        readQueue.add(usbCharacteristic);
                    } else {
                        listener.onError(7, "Error registering USB notification");
                        disconnect();
                        return;
                    }

                    BluetoothGattCharacteristic dataCharacteristic = service.getCharacteristic(UUID.fromString("bebc4002-c4ba-e4a6-4422-dbb176d3a537"));

                    if (dataCharacteristic != null) {
                        notifyQueue.add(dataCharacteristic);
                        handler.post(new EnableNotification(this, dataCharacteristic));
                    } else {
                        listener.onError(8, "Error registering color data notification");
                        disconnect();
                        return;
                    }

                    BluetoothGattCharacteristic calibrationCharacteristic;

                    calibrationCharacteristic = service.getCharacteristic(UUID.fromString("bebc400b-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calibrationCharacteristic != null) {
                        readQueue.add(calibrationCharacteristic);
                    } else {
                        listener.onError(9, "X coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    calibrationCharacteristic = service.getCharacteristic(UUID.fromString("bebc400c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calibrationCharacteristic != null) {
                        readQueue.add(calibrationCharacteristic);
                    } else {
                        listener.onError(10, "Y coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    calibrationCharacteristic = service.getCharacteristic(UUID.fromString("bebc400d-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calibrationCharacteristic != null) {
                        readQueue.add(calibrationCharacteristic);
                    } else {
                        listener.onError(11, "Z coefficients characteristic not found");
                        disconnect();
                        return;
                    }

                    calibrationCharacteristic = service.getCharacteristic(UUID.fromString("bebc400e-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calibrationCharacteristic != null) {
                        readQueue.add(calibrationCharacteristic);
                    } else {
                        listener.onError(12, "Serial characteristic not found");
                        disconnect();
                        return;
                    }

                    // Each optional coefficient group is gated on its X characteristic alone; Y
                    // and Z are queued as getCharacteristic returns them.
                    BluetoothGattCharacteristic coeffX2Characteristic = service.getCharacteristic(UUID.fromString("bebc400f-c4ba-e4a6-4422-dbb176d3a537"));
                    if (coeffX2Characteristic != null) {
                        readQueue.add(coeffX2Characteristic);

                        BluetoothGattCharacteristic coeffY2Characteristic = service.getCharacteristic(UUID.fromString("bebc4010-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(coeffY2Characteristic);

                        BluetoothGattCharacteristic coeffZ2Characteristic = service.getCharacteristic(UUID.fromString("bebc4011-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(coeffZ2Characteristic);
                    }

                    BluetoothGattCharacteristic coeffX3Characteristic = service.getCharacteristic(UUID.fromString("bebc4012-c4ba-e4a6-4422-dbb176d3a537"));
                    if (coeffX3Characteristic != null) {
                        readQueue.add(coeffX3Characteristic);

                        BluetoothGattCharacteristic coeffY3Characteristic = service.getCharacteristic(UUID.fromString("bebc4013-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(coeffY3Characteristic);

                        BluetoothGattCharacteristic coeffZ3Characteristic = service.getCharacteristic(UUID.fromString("bebc4014-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(coeffZ3Characteristic);
                    }

                    BluetoothGattCharacteristic coeffX4Characteristic = service.getCharacteristic(UUID.fromString("bebc4015-c4ba-e4a6-4422-dbb176d3a537"));
                    if (coeffX4Characteristic != null) {
                        readQueue.add(coeffX4Characteristic);

                        BluetoothGattCharacteristic coeffY4Characteristic = service.getCharacteristic(UUID.fromString("bebc4016-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(coeffY4Characteristic);

                        BluetoothGattCharacteristic coeffZ4Characteristic = service.getCharacteristic(UUID.fromString("bebc4017-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(coeffZ4Characteristic);
                    }

                    // 4020 and 4021 fill sensorTypes entries 2 and 3, used by modes 3 and 4;
                    // without them those entries keep 0xFFFF.
                    BluetoothGattCharacteristic calibrationCoefficient2 = service.getCharacteristic(UUID.fromString("bebc4020-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calibrationCoefficient2 != null) {
                        readQueue.add(calibrationCoefficient2);

                        BluetoothGattCharacteristic calibrationCoefficient3 = service.getCharacteristic(UUID.fromString("bebc4021-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(calibrationCoefficient3);
                    }

                    // The device temperature is read once and later serves as the reference, while
                    // the ambient temperature is notified, so ambientTemperature keeps changing
                    // during scans.
                    BluetoothGattCharacteristic deviceTemperature = service.getCharacteristic(UUID.fromString("bebc4019-c4ba-e4a6-4422-dbb176d3a537"));
                    if (deviceTemperature != null) {
                        readQueue.add(deviceTemperature);

                        BluetoothGattCharacteristic ambientTemperature = service.getCharacteristic(UUID.fromString("bebc4018-c4ba-e4a6-4422-dbb176d3a537"));
                        queueNotification(ambientTemperature);
                    }

                    // Values from 401c and 401d go through parseCalibration when they arrive, and
                    // 401a supplies the label.
                    BluetoothGattCharacteristic calibration = service.getCharacteristic(UUID.fromString("bebc401c-c4ba-e4a6-4422-dbb176d3a537"));
                    if (calibration != null) {
                        readQueue.add(calibration);

                        BluetoothGattCharacteristic label = service.getCharacteristic(UUID.fromString("bebc401d-c4ba-e4a6-4422-dbb176d3a537"));
                        readQueue.add(label);
                    }

                    BluetoothGattCharacteristic label = service.getCharacteristic(UUID.fromString("bebc401a-c4ba-e4a6-4422-dbb176d3a537"));
                    if (label != null) {
                        readQueue.add(label);
                    }
                }
                break;
                default: {
                    Log.e("NixDevice", "Unknown service " + service.getUuid().toString());
                }
            }
        }

        // Posted once, after every service has been walked, so reading starts only when all reads
        // are queued.
        handler.post(new ReadNextCharacteristic(this));
    }

    /**
     * Each teardown step sits in its own try, so one failure does not skip the rest, for example a
     * receiver that is no longer registered or a bluetoothService that was never set.
     * ReportDisconnected is posted in every case, including when checkServices aborts.
     */
    public void disconnect() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }

        try {
            bluetoothService.close();
        } catch (Exception ignored) {
        }

        try {
            context.unbindService(serviceConnection);
        } catch (Exception ignored) {
        }

        try {
            state = ConnectionState.disconnected;
        } catch (Exception ignored) {
        }

        try {
            // Once it is cleared, the next constructor finds no previous device to disconnect.
            instance = null;
        } catch (Exception ignored) {
        }

        handler.post(new ReportDisconnected(this));
    }

    /**
     * Does the same as the notify handling in checkServices: pushes onto notifyQueue and posts
     * EnableNotification.
     */
    public final void queueNotification(BluetoothGattCharacteristic characteristic) {
        notifyQueue.add(characteristic);
        handler.post(new EnableNotification(this, characteristic));
    }

    /**
     * Reads four little-endian 16-bit values from a payload of at least 8 bytes, drops the first,
     * and returns the rest as [second, fourth, third]. Example: bytes 01 00 0A 00 14 00 1E 00 give
     * [10, 30, 20]. A shorter payload makes ByteBuffer.get throw BufferUnderflowException.
     */
    public final int[] parseCalibration(byte[] payload) {
        int[] factors = new int[3];
        // The buffer's byte order does not matter, because single bytes are read and then combined
        // by toUint16.
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        // the first value is skipped
        toUint16(buffer.get(), buffer.get());

        factors[0] = toUint16(buffer.get(), buffer.get());
        factors[2] = toUint16(buffer.get(), buffer.get());
        factors[1] = toUint16(buffer.get(), buffer.get());

        return factors;
    }

    /**
     * Reads the first two bytes as a little-endian unsigned value; extra bytes are ignored, and
     * fewer than two throw BufferUnderflowException.
     */
    public final int readUint16(byte[] payload) {
        ByteBuffer buffer = ByteBuffer.wrap(payload);

        return toUint16(buffer.get(), buffer.get());
    }

    /**
     * Masking with 0xff undoes Java's sign extension of byte: bytes F4 and 01 give 0x01F4 = 500
     * rather than a negative number.
     */
    public final int toUint16(byte least, byte most) {
        return (most & 0xff) << 8 | (least & 0xff);
    }

    /**
     * Only write confirmations for the scan-command characteristic 4003 are acted on; all others
     * fall through.
     */
    public final void onCharacteristicWritten(String UUID, Intent intent) {
        switch (UUID) {
            case "bebc4003-c4ba-e4a6-4422-dbb176d3a537": {
                // Only while blinking is false: a hex value containing FF or FE anywhere in the
                // string schedules CheckReadyTask after 500 ms.
                if (!blinking) {

                    // The two strings are FF and FE, the hex of the 255 and 254 slot values that
                    // startColorScan writes. A written value whose hex holds neither, such as the
                    // 0 written after the last reading, starts no check.
                    String slotHex = String.format(Locale.CANADA, "%02X", (short) 0xFF);
                    String mode2SlotHex = String.format(Locale.CANADA, "%02X", (short) 0xFE);
                    if (intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA_HEX").contains(slotHex) || intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA_HEX").contains(mode2SlotHex)) {
                        // A Handler built without a looper binds to the calling thread's looper,
                        // unlike the main-looper handler field.
                        new Handler().postDelayed(new CheckReadyTask(this), 500);
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Handles one characteristic value by UUID. Reads made while connecting fill the identity,
     * revision, coefficient, temperature and label fields, while notifications drive battery,
     * readiness and scanning. Text comes from EXTRA_DATA, hex text from EXTRA_DATA_HEX and raw
     * bytes from EXTRA_DATA_BYTE_ARRAY.
     */
    public final void onDataReceived(String UUID, Intent intent) {

        switch (UUID) {
            case "00002a00-0000-1000-8000-00805f9b34fb":

                // The name is matched case-insensitively against the known model strings; any
                // other name gives model other.
                modelName = intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA");

                switch (modelName.toLowerCase()) {
                    case "nix qc":
                        model = DeviceModel.qc;
                        break;
                    case "nix pro":
                        model = DeviceModel.pro;
                        break;
                    case "nix pro 2":
                        model = DeviceModel.pro2;
                        break;
                    case "nix mini":
                        // The plain mini name is split by hardware revision: a revision containing
                        // H1 means mini, anything else mini2. hardwareRevision must already hold a
                        // value when the name arrives.
                        if (hardwareRevision.contains("H1")) {
                            model = DeviceModel.mini;
                        } else {
                            model = DeviceModel.mini2;
                        }
                        break;
                    case "nix mini 2":
                        model = DeviceModel.mini2;
                        break;
                    default:
                        model = DeviceModel.other;
                }

                // Compensation is worked out again from the model just set, so it ends up on only
                // for mini2, qc and pro2.
                setColorCompensation(true);
                break;
            case "00002a19-0000-1000-8000-00805f9b34fb":
                // The value is parsed from hex text, so 5A gives 90; anything above 100 is capped
                // at 100 before it enters the average.
                int battery = Integer.parseInt(intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA_HEX"), 16);

                if (battery > 100) {
                    battery = 100;
                }

                averageWindow.add(battery);
                // ReportDeviceChanged is posted for every battery value, including later notifications.
                handler.post(new ReportDeviceChanged(this));
                break;
            case "bebc4005-c4ba-e4a6-4422-dbb176d3a537": {
                // sensorReady is true only for the exact hex string FF. Any other value posts
                // another check through checkReady, so the check repeats until FF arrives, and
                // only then is the data read requested.
                sensorReady = intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA_HEX").compareTo("FF") == 0;
                if (!sensorReady) {
                    checkReady();
                    break;
                }
                java.util.UUID serviceUUID = java.util.UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
                java.util.UUID dataUUID = java.util.UUID.fromString("bebc4001-c4ba-e4a6-4422-dbb176d3a537");
                handler.post(new RequestDataRead(this, serviceUUID, dataUUID));
            }
            break;
            case "bebc4004-c4ba-e4a6-4422-dbb176d3a537":
                intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA_HEX").compareTo("FF");
                // Any 4004 value after the connecting phase refreshes the device; while
                // connecting it is ignored.
                if (this.state != ConnectionState.connecting) {
                    handler.post(new ReportDeviceChanged(this));
                }
                break;
            case "00002a27-0000-1000-8000-00805f9b34fb":
                // The hardware revision feeds the mini split above, and the firmware revision goes
                // into the connect event.
                hardwareRevision = intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA");
                break;
            case "00002a26-0000-1000-8000-00805f9b34fb":
                firmwareRevision = intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA");
                break;
            case "00002a28-0000-1000-8000-00805f9b34fb":
                softwareRevision = intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA");
                break;
            case "bebc400b-c4ba-e4a6-4422-dbb176d3a537":
                // Coefficient arrays are stored raw and are only interpreted by ColorCalibration
                // when a scan completes.
                coeffX1 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400c-c4ba-e4a6-4422-dbb176d3a537":
                coeffY1 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400d-c4ba-e4a6-4422-dbb176d3a537":
                coeffZ1 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400f-c4ba-e4a6-4422-dbb176d3a537":
                coeffX2 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4010-c4ba-e4a6-4422-dbb176d3a537":
                coeffY2 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4011-c4ba-e4a6-4422-dbb176d3a537":
                coeffZ2 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4012-c4ba-e4a6-4422-dbb176d3a537":
                coeffX3 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4013-c4ba-e4a6-4422-dbb176d3a537":
                coeffY3 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4014-c4ba-e4a6-4422-dbb176d3a537":
                coeffZ3 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4015-c4ba-e4a6-4422-dbb176d3a537":
                coeffX4 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4016-c4ba-e4a6-4422-dbb176d3a537":
                coeffY4 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc4017-c4ba-e4a6-4422-dbb176d3a537":
                coeffZ4 = intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY");
                break;
            case "bebc400e-c4ba-e4a6-4422-dbb176d3a537":
                // The serial is kept as hex text and passed to each ColorCalibration.
                serialNumber = intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA_HEX");
                break;
            case "bebc4019-c4ba-e4a6-4422-dbb176d3a537":
                // Read little-endian via readUint16; for example, bytes C4 09 give 2500.
                deviceTemperature = readUint16(intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4018-c4ba-e4a6-4422-dbb176d3a537":
                ambientTemperature = readUint16(intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc401a-c4ba-e4a6-4422-dbb176d3a537":
                // Every NUL character is removed from the label text, wherever it appears.
                label = intent.getStringExtra("com.nix.sensorlib.EXTRA_DATA").replace("\0", "");
                break;
            case "bebc4020-c4ba-e4a6-4422-dbb176d3a537":
                // These fill sensorTypes[2] and [3], which modes 3 and 4 use.
                sensorTypes[2] = readUint16(intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc4021-c4ba-e4a6-4422-dbb176d3a537":
                sensorTypes[3] = readUint16(intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc401c-c4ba-e4a6-4422-dbb176d3a537":
                parseCalibration(intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            case "bebc401d-c4ba-e4a6-4422-dbb176d3a537":
                parseCalibration(intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY"));
                break;
            // Each data notification is one reading; parseCalibration turns its 8-byte payload
            // into three values.
            case "bebc4002-c4ba-e4a6-4422-dbb176d3a537":

                if (readings == null) {
                    readings = new ArrayList<>();
                }
                readings.add(parseCalibration(intent.getByteArrayExtra("com.nix.sensorlib.EXTRA_DATA_BYTE_ARRAY")));
                // The ambient temperature at the time of each reading is stored alongside it, so
                // readingTemperatures.get(i), readings.get(i) and selectedModes.get(i) describe the same
                // scan.
                readingTemperatures.add(ambientTemperature);

                // The next step depends on whether this was the ambient check or a colour reading;
                // in any other state the reading is simply kept.
                switch (state) {

                    // Example: reading [12, 60, 8] has a maximum of 60, above the threshold of 50,
                    // so the scan ends as ambient detected with state ready. For [12, 40, 8] the
                    // check passes: the ambient reading and its temperature are discarded and the
                    // first colour scan starts.
                    case scanningAmbient:
                        int[] reading = readings.get(readings.size() - 1);
                        int maxValue = 0;

                        for (int value : reading) {
                            if (value > maxValue) {
                                maxValue = value;
                            }
                        }

                        if (maxValue > ambientThreshold) {
                            state = ConnectionState.ready;
                            handler.post(new ReportAmbientDetected(this));
                        } else {
                            readings.clear();
                            readingTemperatures.clear();
                            startColorScan();
                            handler.post(new ReportAmbientOk(this));
                        }
                        break;
                    case scanningColor:
                        // While there are fewer readings than modes, the next mode's scan is
                        // started. Example with modes [1, 2]: after the first reading the sizes
                        // are 1 and 2, so mode 2 is scanned; the second reading makes them equal,
                        // and the results are built.
                        if (readings.size() != selectedModes.size()) {
                            startColorScan();
                            handler.post(new ReportNextScan(this));
                            break;
                        }
                        // Once every reading is in, 0 is written as the scan command and state
                        // returns to ready, which startScanModes requires for the next scan.
                        writeScanCommand((short) 0);

                        state = ConnectionState.ready;

                        // index walks selectedModes and readingTemperatures in step with readings.
                        int index = 0;
                        ArrayList<ColorCalibration> results = new ArrayList<>();

                        for (int[] colorReading : readings) {

                            int mode = selectedModes.get(index);
                            // sensorTypes is indexed by mode minus one, so mode must be 1 to 4,
                            // which startScanModes enforces.
                            int sensorType = sensorTypes[mode - 1];

                            ColorCalibration corrected;
                            // Mode n pairs the reading with coefficient set n and
                            // sensorTypes[n-1]; modes accepted by startScanModes never reach the
                            // default case.
                            switch (mode) {
                                case 1:
                                    corrected = new ColorCalibration(colorReading, coeffX1, coeffY1, coeffZ1, sensorType, serialNumber, getModel());
                                    break;
                                case 2:
                                    corrected = new ColorCalibration(colorReading, coeffX2, coeffY2, coeffZ2, sensorType, serialNumber, getModel());
                                    break;
                                case 3:
                                    corrected = new ColorCalibration(colorReading, coeffX3, coeffY3, coeffZ3, sensorType, serialNumber, getModel());
                                    break;
                                case 4:
                                    corrected = new ColorCalibration(colorReading, coeffX4, coeffY4, coeffZ4, sensorType, serialNumber, getModel());
                                    break;

                                default:
                                    corrected = null;
                            }

                            if (corrected != null) {
                                // Temperature data is used only when deviceTemperature is
                                // positive. Example: measured 2650 against reference 2500 differs
                                // by 150, which is over 100, so outOfRange is true and
                                // onWarning(5) fires; setCalibrated still receives
                                // colorCompensation.
                                if (deviceTemperature > 0) {
                                    int measured = readingTemperatures.get(index);
                                    int reference = deviceTemperature;
                                    corrected.measured = measured;
                                    corrected.reference = reference;
                                    corrected.outOfRange = Math.abs(measured - reference) > 100;

                                    corrected.setCalibrated(colorCompensation);

                                    // device dT warning
                                    if (Math.abs(measured - deviceTemperature) > 100) {
                                        listener.onWarning(5, "Device dT warning: temperature out of calibration range");
                                    }
                                } else {
                                    // Without a reference temperature, the result is always marked
                                    // uncalibrated.
                                    corrected.setCalibrated(false);
                                }
                            }

                            // A null result would still be added, which keeps results aligned with
                            // readings.
                            results.add(corrected);

                            // One analytics event is sent per result, carrying L, a and b to two
                            // decimals, the sensor type as four hex digits and the model; sensor
                            // type 4 prints as 0004.
                            if (corrected != null) {
                                String version = app.util.AndroidUtils.getVersionName(context);
                                double[] lab = corrected.computeLab();

                                String operation = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", lab[0], lab[1], lab[2], corrected.sensorType, getModel());
                                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
                                builder.setAction("color_scanned");
                                builder.setCategory(version);
                                builder.setLabel(operation);
                                builder.setValue(corrected.sensorType);
                                tracker.send(builder.build());
                            }
                            index++;
                        }

                        // Results go to the client through the handler, after state has already
                        // been set back to ready.
                        handler.post(new ReportScanComplete(this, results));
                }
        }
    }

    /**
     * Each call enables one notification by setting the standard Client Characteristic
     * Configuration descriptor (0x2902) of the top characteristic in notifyQueue. When the stack
     * is empty, connection setup is complete: descriptorsDone and state ready are set, then an
     * initialized device gets reportConnected, while any other device runs AuthorizeDevice on a
     * new thread with an OwnerBinding callback. In both cases a balanced connection priority is
     * requested.
     */
    public static void enableNextNotification(NixDevice instance) {
        if (instance.notifyQueue.isEmpty()) {
            instance.descriptorsDone = true;
            instance.state = ConnectionState.ready;

            if (instance.initialized) {
                instance.reportConnected();
            } else {
                DeviceCallback callback = new OwnerBinding(instance);
                new Thread(new AuthorizeDevice(instance, callback)).start();
            }

            instance.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        } else {
            // The descriptor value is set here and written later by WriteDescriptor on the
            // handler, after any tasks already posted.
            BluetoothGattDescriptor descriptor = instance.notifyQueue.pop().getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            instance.handler.post(new WriteDescriptor(instance, descriptor));
        }
    }

    /**
     * Returns without doing anything while no service is set; otherwise SetPriority runs on the
     * handler.
     */
    public final void requestConnectionPriority(int priority) {
        if (bluetoothService == null)
            return;

        handler.post(new SetPriority(this, priority));
    }

    /**
     * Both methods run their task on a new background thread instead of the main handler.
     */
    public final void startBackgroundScan() {
        new Thread(new CheckAllocations(this)).start();
    }

    public final void startBackgroundReading() {
        new Thread(new DisconnectAndNotify(this)).start();
    }

    /**
     * Scans modes 1 then 2. For a model without mode 2, such as pro, mode 1 is accepted, mode 2 is
     * reported unavailable, and no scan starts. detectAmbient is unboxed in startScanModes, so
     * null throws NullPointerException.
     */
    public void startScan(Boolean detectAmbient) {
        ArrayList<Integer> modes = new ArrayList<>();
        modes.add(1);
        modes.add(2);
        startScanModes(modes, detectAmbient);
    }

    /**
     * Single-mode variant; startScanModes checks the mode and the model.
     */
    public void startScanMode(int mode, Boolean detectAmbient) {
        ArrayList<Integer> modes = new ArrayList<>();
        modes.add(mode);
        startScanModes(modes, detectAmbient);
    }

    /**
     * Picks the LED value for the next mode, selectedModes.get(readings.size()): 254 for mode 2 on
     * pro2 and qc, and 255 otherwise, including mode 2 on mini2. readings.size() must be below
     * selectedModes.size(), or get throws IndexOutOfBoundsException.
     */
    public final void startColorScan() {
        this.state = ConnectionState.scanningColor;
        int slot = 255;
        if (selectedModes.get(readings.size()) == 2) {
            switch (model) {
                case pro2:
                case qc:
                    slot = 254;
                    break;
            }
        }
        writeScanCommand((short) slot);
    }

    /**
     * state must be ready, or a RuntimeException is thrown. readings, selectedModes and readingTemperatures
     * are reset before validation. Mode 1 is always accepted. Modes 2 to 4 need pro2 or qc, or
     * mini2 with that mode's X coefficients already read. The first rejected mode is reported and
     * the method returns with state still ready and selectedModes holding only the modes before
     * it.
     */
    public final void startScanModes(ArrayList<Integer> modes, Boolean detectAmbient) {
        // Scanning states are not ready, so this check also refuses a second scan while one is
        // running.
        if (state != ConnectionState.ready)
            throw new RuntimeException("Device not ready. Wait for IDevice.onDeviceReady() callback ");

        // Reset happens before validation, so even a refused request discards the previous scan's
        // readings.
        readings = new ArrayList<>();
        selectedModes = new ArrayList<>();
        readingTemperatures = new ArrayList<>();

        for (Integer mode : modes) {
            // A mode out of range reports ReportInvalidSlot, which is distinct from
            // ReportSlotUnavailable for a valid mode the device cannot do; this check makes the
            // switch's default case unreachable.
            if (mode < 1 || mode > 4) {
                handler.post(new ReportInvalidSlot(this));
                return;
            }

            boolean valid;
            switch (mode) {
                case 1: {
                    valid = true;
                }
                break;
                case 2:
                    valid = true;
                    // Mode 2 needs pro2 or qc, or mini2 with coeffX2 read; every other model, mini
                    // and pro included, is refused.
                    switch (model) {
                        case mini2:
                            if (coeffX2 == null) {
                                valid = false;
                            }
                            break;
                        case pro2:
                            break;
                        case qc:
                            break;
                        default:
                            valid = false;
                    }
                    break;
                case 3:
                    valid = true;
                    // Mode 3 follows the same rule as mode 2, with coeffX3 as the mini2
                    // requirement.
                    switch (model) {
                        case mini2:
                            if (coeffX3 == null) {
                                valid = false;
                            }
                            break;
                        case qc:
                            break;
                        case pro2:
                            break;
                        default:
                            valid = false;
                    }
                    break;
                case 4:
                    valid = true;
                    // Mode 4 follows the same rule, with coeffX4 as the mini2 requirement.
                    switch (model) {
                        case mini2:
                            if (coeffX4 == null) {
                                valid = false;
                            }
                            break;
                        case qc:
                            break;
                        case pro2:
                            break;
                        default:
                            valid = false;
                    }
                    break;
                default: {
                    valid = false;
                }
            }

            if (!valid) {
                handler.post(new ReportSlotUnavailable(this, mode));
                return;
            } else {
                // Accepted modes keep the caller's order, and that order decides which coefficient
                // set each reading is paired with.
                selectedModes.add(mode);
            }
        }

        // With ambient detection, the first data notification is an ambient check made before any
        // colour scan. checkReady starts the ready check that leads to the data read.
        if (detectAmbient) {
            state = ConnectionState.scanningAmbient;
            checkReady();
        } else {
            // Without ambient detection, the first mode's LED command is written straight away.
            startColorScan();
        }
    }

    /**
     * Posts SetDeviceLeds for characteristic 4003; in this class the values written are 255, 254
     * and 0, and each write confirmation comes back through onCharacteristicWritten.
     */
    public final void writeScanCommand(short channels) {
        UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID dataUUID = UUID.fromString("bebc4003-c4ba-e4a6-4422-dbb176d3a537");

        handler.post(new SetDeviceLeds(this, serviceUUID, dataUUID, channels));
    }

    /**
     * The model decides whether compensation is possible and enabled decides whether it is wanted,
     * so the result is true only when enabled is true and the model is mini2, qc or pro2. Example:
     * enabled true with model pro gives false.
     */
    public void setColorCompensation(boolean enabled) {
        switch (model) {
            case mini2:
            case qc:
                colorCompensation = true;
                break;
            case pro2:
                colorCompensation = true;
                break;
            default:
                colorCompensation = false;
        }

        // compensation is only used when requested and supported by the model
        if (!enabled) {
            colorCompensation = false;
        }
    }

    /**
     * sensorReady is cleared first, so it stays false until the next 4005 value arrives and is
     * compared with FF in onDataReceived.
     */
    public final void checkReady() {
        sensorReady = false;
        UUID serviceUUID = UUID.fromString("bebc4000-c4ba-e4a6-4422-dbb176d3a537");
        UUID dataUUID = UUID.fromString("bebc4005-c4ba-e4a6-4422-dbb176d3a537");

        handler.post(new CheckReadyCharacteristic(this, serviceUUID, dataUUID));
    }

    /**
     * The constructor sets connecting; ready is set by enableNextNotification and at the end of a
     * scan; the two scanning states are set by startScanModes and startColorScan; disconnect sets
     * disconnected.
     */
    enum ConnectionState {
        disconnected, connecting, ready, scanningAmbient, scanningColor
    }

    /**
     * Decided from the name characteristic, plus the hardware revision for the mini; other covers
     * every unknown name.
     */
    enum DeviceModel {
        mini, mini2, pro, pro2, qc, other
    }

    /**
     * Instance field initializers run before the constructor body, so this connection and the
     * receiver below already exist when the constructor binds and registers them.
     */
    public ServiceConnection serviceConnection = new DeviceServiceConnection(this);

    /**
     * Static, so all instances share one tracker, and each constructor replaces it.
     */
    public static Tracker tracker;

    /**
     * Registered in the constructor for the eight GATT actions, and unregistered in disconnect.
     */
    public final BroadcastReceiver receiver = new GattUpdateReceiver(this);
}
