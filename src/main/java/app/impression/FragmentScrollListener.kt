package app.impression

import androidx.recyclerview.widget.RecyclerView

class FragmentScrollListener(val collectionsFragment2: CollectionsFragment2) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only a user drag hides the keyboard. Flings settling or idle states do not.
        if(newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            collectionsFragment2.hideKeyboard()
        }
    }
}
