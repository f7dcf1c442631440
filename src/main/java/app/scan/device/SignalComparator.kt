/*
 * Orders devices by ascending rssi, so a sort puts the weakest signal first.
 */
package app.scan.device

object SignalComparator : Comparator<Device> {
    override fun compare(a: Device, b: Device): Int {
        return if (a.rssi >= b.rssi) 1 else -1
    }
}
