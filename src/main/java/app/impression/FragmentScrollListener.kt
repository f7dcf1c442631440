/*
 * Hides the fan deck fragment's keyboard when the user starts dragging the list. Settling and idle
 * states are ignored.
 */
package app.impression

import androidx.recyclerview.widget.RecyclerView

class FragmentScrollListener(val fragment: FanDeckFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            fragment.hideKeyboard()
        }
    }
}
