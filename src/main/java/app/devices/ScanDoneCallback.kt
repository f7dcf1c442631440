/*
 * Handles the color matches for a scanned color: an empty list plays the second tone, otherwise
 * the first tone plays and the first match is selected.
 */
package app.devices

import app.color.contrast.ColorMatch
import org.jdeferred2.DoneCallback

class ScanDoneCallback(
    private val locationCallback: LocationDoneCallback
) : DoneCallback<List<ColorMatch>> {
    override fun onDone(matches: List<ColorMatch>) {
        val fragment = locationCallback.fragment

        if (matches.isEmpty()) {
            fragment.secondTonePlayer?.start()
        } else {
            fragment.firstTonePlayer?.start()

            fragment.selectMatch(matches.first(), false)
        }
    }
}
