/*
 * Turns three raw sensor channel readings into CIE XYZ and L*a*b* values. computeXyz can first
 * divide each reading by a drift factor built from measured minus reference, then feeds the
 * readings into a ten-term quadratic polynomial per output channel, whose coefficients come from
 * three little-endian byte tables, and clips the result to the sensor type's white point.
 * computeLab builds on computeXyz. The XYZ result is cached in cachedXyz, so later changes to
 * rawValues, the tables, reference, measured or model take effect only once the cache is cleared,
 * which setCalibrated does before it recomputes.
 */
package app.sensor.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ColorCalibration {
    public int[] rawValues;
    public byte[] xTable;
    public byte[] yTable;
    public byte[] zTable;
    public int sensorType;
    public String model;
    public boolean calibrated;
    public int reference = 0;
    public int measured = 0;
    public double[] cachedXyz;
    public boolean outOfRange;

    /**
     * The tables must be non-null and hold at least 80 bytes each, and rawValues at least three
     * entries, because the constructor computes XYZ at once and ByteBuffer.wrap or getDouble
     * throws otherwise.
     */
    public ColorCalibration(int[] rawValues, byte[] xTable, byte[] yTable, byte[] zTable, int sensorType, String serialNumber, String model) {
        this.rawValues = rawValues;
        this.xTable = xTable;
        this.yTable = yTable;
        this.zTable = zTable;
        this.sensorType = sensorType;
        reference = 0;
        measured = 0;
        cachedXyz = null;
        // Clearing the cache just before this call makes computeXyz compute instead of returning a
        // stale array.
        cachedXyz = computeXyz();
        // model is assigned only after the first computeXyz, and calibrated is still false, so the
        // value cached at construction never has drift correction.
        this.model = model;
        calibrated = false;
    }

    /**
     * Returns the cached array when there is one, so callers share and can alter the same array
     * instance.
     */
    public double[] computeXyz() {
        // serveer cached
        if (cachedXyz != null) {
            return cachedXyz;
        }

        // pas driftcorrectie toe
        int[] corrValues = rawValues;
        // Drift correction needs all of these: the flag, both drift readings non-zero, a model
        // string and raw readings.
        if (calibrated && reference != 0 && measured != 0 && this.model != null && rawValues != null) {
            // zero-valued parameters means no calibration for that sensor
            double[] calWvl = {0, 0, 0};
            // diff: how much has the sensor drifted between the reference measurement and the latest measurement?
            int diff = measured - reference;
            // clamp the drift to the range [-100, 100]
            if (diff < -100) diff = -100; else if (diff > 100) diff = 100;
            // Only sensor types 4 and 9 with a model containing one of the listed substrings get
            // non-zero factors; any other combination leaves the zero factors, so each divisor is
            // 1 and the readings pass through unchanged.
            switch (this.sensorType) {
                case 4:
                    if (this.model.contains("pro2") || this.model.contains("qc")) {
                        calWvl = new double[] {-0.00037103290732372, -0.000383928068674555, -0.000704195837372986};
                    } else if (this.model.contains("mini2")) {
                        calWvl = new double[] {-0.000381158134572364, -0.000386500835259737, -0.000653231265527265};
                    }
                    break;
                case 9:
                    if (this.model.contains("pro2") || this.model.contains("qc")) {
                        calWvl = new double[] {-0.000393515772020019, -0.000401168915218116, -0.000688815273750229};
                    } else if (this.model.contains("mini2")) {
                        calWvl = new double[] {-0.000381158134572364, -0.000386500835259737, -0.000653231265527265};
                    }
                    break;
                default:
                    calWvl = new double[] {0, 0, 0};
                    break;
            }
            int[] correctedValues = new int[3];
            for (int i = 0; i < 3; i++) {
                // Each reading is divided by 1 + k*diff; with |diff| at most 100 and |k| below
                // 0.00071 the divisor stays near 0.93 to 1.07 and never reaches zero. Example,
                // type 4 and a model containing "mini2", diff 50, raw 1000: 1000 / (1 - 0.019058)
                // = 1019.43, rounded to 1019.
                correctedValues[i] = (int)Math.round((double) corrValues[i] / (1.0 + (calWvl[i] * 1.0 * (double)diff)));
            }
            corrValues = correctedValues;
        }

        // splits de approximiatiecoëfficiënten op
        int i, j = 0, n = 10;
        double x[] = new double[n];
        double y[] = new double[n];
        double z[] = new double[n];
        double[] result = new double[3];
        ByteBuffer xBb, yBb, zBb;
        // Each table is read as ten consecutive 8-byte little-endian doubles, and each getDouble
        // advances the buffer by 8 bytes, so a table shorter than 80 bytes throws
        // BufferUnderflowException.
        xBb = ByteBuffer.wrap(xTable).order(ByteOrder.LITTLE_ENDIAN);
        yBb = ByteBuffer.wrap(yTable).order(ByteOrder.LITTLE_ENDIAN);
        zBb = ByteBuffer.wrap(zTable).order(ByteOrder.LITTLE_ENDIAN);
        for (i = 0; i < n; i++) {
            x[i] = xBb.getDouble();
            y[i] = yBb.getDouble();
            z[i] = zBb.getDouble();
        }

        // bereken XYZ
        result[j] = x[0] * corrValues[0] * corrValues[0] +
                x[1] * corrValues[0] * corrValues[1] +
                x[2] * corrValues[0] * corrValues[2] +
                x[3] * corrValues[0] +
                x[4] * corrValues[1] * corrValues[1] +
                x[5] * corrValues[1] * corrValues[2] +
                x[6] * corrValues[1] +
                x[7] * corrValues[2] * corrValues[2] +
                x[8] * corrValues[2] +
                x[9];
        j++;
        // Each channel uses the same term order: r0², r0·r1, r0·r2, r0, r1², r1·r2, r1, r2², r2
        // and a constant. Each product starts with a double coefficient, so it is computed in
        // double and the int readings cannot overflow.
        result[j] = y[0] * corrValues[0] * corrValues[0] +
                y[1] * corrValues[0] * corrValues[1] +
                y[2] * corrValues[0] * corrValues[2] +
                y[3] * corrValues[0] +
                y[4] * corrValues[1] * corrValues[1] +
                y[5] * corrValues[1] * corrValues[2] +
                y[6] * corrValues[1] +
                y[7] * corrValues[2] * corrValues[2] +
                y[8] * corrValues[2] +
                y[9];
        j++;
        result[j] = z[0] * corrValues[0] * corrValues[0] +
                z[1] * corrValues[0] * corrValues[1] +
                z[2] * corrValues[0] * corrValues[2] +
                z[3] * corrValues[0] +
                z[4] * corrValues[1] * corrValues[1] +
                z[5] * corrValues[1] * corrValues[2] +
                z[6] * corrValues[1] +
                z[7] * corrValues[2] * corrValues[2] +
                z[8] * corrValues[2] +
                z[9];
        j++;
        // The polynomial output is scaled down by 100 before clipping.
        for (i = 0; i < 3; i++) result[i] /= 100;

        // doe clipping
        double[] WhitePoint = ColorStandards.getWhitePoint(this.sensorType);
        // Each component is clamped to the range 0 to the white point's matching component, so an
        // XYZ of (-3, 50, 200) against a white point of (95, 100, 108) becomes (0, 50, 108).
        for (i = 0; i < 3; i++) result[i] = (result[i] < 0) ? 0.0 : (result[i] > WhitePoint[i]) ? WhitePoint[i] : result[i];

        return result;
    }

    /**
     * Converts XYZ to L*a*b* against the same white point that computeXyz clipped to, so each
     * ratio lies between 0 and 1 and L* lies between 0 and 100.
     */
    public double[] computeLab() {
        double[] XYZ = computeXyz();
        double[] WhitePoint = ColorStandards.getWhitePoint(sensorType);

        double[] f = new double[3];
        double[] XYZr = new double[3];
        double[] result = new double[3];

        int i, j;

        // apply the CIE f() function
        for (i = 0; i < 3; i++) {
            XYZr[i] = XYZ[i] / WhitePoint[i];
            // The CIE limit 216/24389 splits the cube-root branch from the linear branch, whose
            // slope is 24389/27; at a ratio of 0 the linear branch gives f = 16/116.
            if (XYZr[i] > 0.008856451679035631)
                f[i] = Math.pow(XYZr[i], 1.0 / 3);
            else
                f[i] = (XYZr[i] * 903.2962962962963 + 16.0) / 116.0;
        }

        // bereken L*a*b*
        i = 0;
        j = 1;
        // L* comes only from the Y channel, f[1]: an XYZ equal to the white point gives f = 1 for
        // every channel, so L* = 100 and a* = b* = 0.
        result[i] = 116 * f[j] - 16;
        i++;
        // With i at 1 this is 500 * (f[0] - f[1]), the X minus Y difference.
        result[i] = 500 * (f[i - 1] - f[i]);
        i++;
        // With i at 2 this is 200 * (f[1] - f[2]), the Y minus Z difference.
        result[i] = 200 * (f[i - 1] - f[i]);

        return (result);
    }

    /**
     * Returns without changing the flag or the cache when any input array is null, so the flag is
     * set only when a recompute is possible.
     */
    public void setCalibrated(boolean calibrated) {
        if (rawValues == null || xTable == null || yTable == null || zTable == null)
            return;
        this.calibrated = calibrated;
        // The cache must be cleared first, or computeXyz would return the old value and the new
        // flag would have no effect.
        cachedXyz = null;
        cachedXyz = computeXyz();
    }
}
