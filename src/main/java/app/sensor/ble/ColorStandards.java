package app.sensor.ble;

/**
 * Fixed three-value white points selected by index.
 */
public class ColorStandards {

    /**
     * Indexes 0 to 11 map to the tables below; anything else, including negatives, returns the
     * all-zero triple instead of throwing.
     */
    public static double[] getWhitePoint(int sensorType) {
        switch (sensorType) {
        case 0:
            return whitePointA;
        case 1:
            return whitePointB;
        case 2:
            return whitePointC;
        case 3:
            return whitePointD;
        case 4:
            return whitePointE;
        case 5:
            return whitePointF;
        case 6:
            return whitePointG;
        case 7:
            return whitePointH;
        case 8:
            return whitePointI;
        case 9:
            return whitePointJ;
        case 10:
            return whitePointK;
        case 11:
            return whitePointL;
        default:
            return whitePointNone;
        }
    }

    /**
     * In every table the middle value is 1.000.
     */
    public static final double[] whitePointA = { 1.09850, 1.000, .35585 };
    public static final double[] whitePointB = { 1.11144, 1.000, .35200 };
    public static final double[] whitePointC = { 0.98074, 1.000, 1.18232 };
    public static final double[] whitePointD = { 0.97285, 1.000, 1.16145 };
    public static final double[] whitePointE = { 0.96422, 1.000, 0.82521 };
    public static final double[] whitePointF = { 0.96720, 1.000, 0.81427 };
    public static final double[] whitePointG = { 0.95682, 1.000, 0.92149 };
    public static final double[] whitePointH = { 0.95799, 1.000, 0.90926 };
    public static final double[] whitePointI = { 0.95047, 1.000, 1.08883 };
    public static final double[] whitePointJ = { 0.94811, 1.000, 1.07304 };
    public static final double[] whitePointK = { 0.94972, 1.000, 1.22638 };
    public static final double[] whitePointL = { 0.94416, 1.000, 1.20641 };

    public static final double[] whitePointNone = { 0.0, 0.0, 0.0 };
}
