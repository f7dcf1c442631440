package app.devices

import app.color.contrast.ColorMatch
import org.jdeferred2.DoneCallback

class ScanDoneCallback<D>(
    private val promise: LocationDoneCallback<D>
) : DoneCallback<List<ColorMatch>> {
    override fun onDone(matches: List<ColorMatch>) {
        val scanner = promise.scanner

        // No matches plays the second tone; otherwise the first tone plays and the top match is
        // selected.
        if (matches.isEmpty()) {
            scanner.secondTonePlayer?.start()
        } else {
            scanner.firstTonePlayer?.start()

            scanner.selectMatch(matches.first(), false)
        }
    }
}
