package app.devices

import app.color.contrast.ColorMatch
import g.a.i

class MatchListCallback(

    private val fragment: ScanFragment,
    private val showEmpty: Boolean

) : i<List<ColorMatch>> {

    override fun onDone(matches: List<ColorMatch>) {

        /*
         * Avoid callback traffic when the view is gone.
         */

        if (fragment.l() == null)
            return

        /*
         * Update the adapter.
         */

        fragment.matchAdapter.setMatches(matches)
        // The list changes first, so the buttons and empty view below reflect the new matches.
        fragment.matchesView.i(0)

        fragment.updateButtonsBackground()
        fragment.updateEmptyView(true)

        // The empty label animates only when the caller asked for it.
        if (matches.isEmpty() && showEmpty)
            fragment.animateEmptyLabel()

        // The accept button is shown exactly when at least one match exists.
        fragment.setAcceptShown(matches.isNotEmpty(), true)

    }

}
