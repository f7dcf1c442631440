/*
 * Runs once a scan's joined promise settles, whether it resolved or rejected: stops the scan
 * button's progress display, clears the fragment's scanInProgress flag, then invokes the supplied
 * callback.
 */
package app.devices

import android.location.Location
import app.color.Observation
import org.jdeferred2.AlwaysCallback
import org.jdeferred2.Promise
import org.jdeferred2.multiple.MultipleResults2
import org.jdeferred2.multiple.OneReject

class ScanAlwaysCallback(
    private val fragment: ScanFragment,
    private val callback: () -> Unit
) : AlwaysCallback<MultipleResults2<Observation, Location>, OneReject<*>> {
    override fun onAlways(
        state: Promise.State,
        resolved: MultipleResults2<Observation, Location>?,
        rejected: OneReject<*>?
    ) {
        fragment.scanButton.setInProgress(false)
        fragment.scanInProgress = false

        // Called after the flag is cleared, so the callback already sees the scan as finished.
        callback()
    }
}
