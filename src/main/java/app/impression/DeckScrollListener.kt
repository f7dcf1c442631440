/*
 * Dismisses the collection fragment's search as soon as the user starts dragging the list. Other
 * scroll states are ignored.
 */
package app.impression

import androidx.recyclerview.widget.RecyclerView

class DeckScrollListener(private val fragment: CollectionFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            fragment.dismissSearch()
        }
    }
}
