/*
 * Applies a finished match lookup to a ScanFragment unless its view is gone: loads the matches
 * into the adapter, scrolls to the top, refreshes buttons and empty view, and shows accept only
 * when matches exist.
 */
package app.devices

import app.color.contrast.ColorMatch
import org.jdeferred2.DoneCallback

class MatchListCallback(

    private val fragment: ScanFragment,
    private val showEmpty: Boolean

) : DoneCallback<List<ColorMatch>> {

    override fun onDone(matches: List<ColorMatch>) {

        /*
         * Avoid callback traffic when the view is gone.
         */

        if (fragment.view == null)
            return

        /*
         * Update the adapter.
         */

        fragment.matchAdapter.updateMatches(matches)
        fragment.matchesView.scrollToPosition(0)

        fragment.updateButtonsBackground()
        fragment.updateEmptyView(true)

        if (matches.isEmpty() && showEmpty)
            fragment.animateEmptyLabelView()

        fragment.setAcceptShown(matches.isNotEmpty(), true)

    }

}
