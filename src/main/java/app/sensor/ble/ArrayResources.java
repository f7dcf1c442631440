/*
 * Re-exposes one array resource id from the generated R class.
 */
package app.sensor.ble;

public final class ArrayResources {
    public static final int paradox_allocations = R.array.paradox_allocations;
}
