/*
 * Takes the joined observation and location results, attaches the location to the observation,
 * clears any earlier scan error, then shows the color on the fragment and hands the resulting
 * matches to ScanDoneCallback.
 */
package app.devices

import android.location.Location
import app.color.Observation
import org.jdeferred2.DoneCallback
import org.jdeferred2.multiple.MultipleResults2

class LocationDoneCallback(
    val fragment: ScanFragment
) : DoneCallback<MultipleResults2<Observation, Location?>> {
    override fun onDone(results: MultipleResults2<Observation, Location?>) {
        val color = results.first.result
        val location = results.second.result
        fragment.scanError = null
        color.location = location
        fragment.setScannedColor(color, true).done(ScanDoneCallback(this))
    }
}
