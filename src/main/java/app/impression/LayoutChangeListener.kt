/*
 * Recomputes the grid's column count whenever the observed view's width changes.
 */
package app.impression

import android.view.View

class LayoutChangeListener(private val fragment: CollectionFragment): View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Only a width change counts. For example, a move from 0..400 to 0..400 that only grows
        // the bottom skips the rebind.
        if(oldRight - oldLeft != right - left) {
            fragment.run {
                gridLayout.spanCount = computeColumns()
                // Rebinds every item so it lays out at the new column width.
                gridAdapter.notifyDataSetChanged()
            }
        }
    }
}
