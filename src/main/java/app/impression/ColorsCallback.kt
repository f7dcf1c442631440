/*
 * Takes the loaded cards, passes them to the fragment's grid adapter, then fades the recycler view
 * in to full opacity over 300 ms.
 */
package app.impression

import android.animation.ObjectAnimator
import android.os.Looper
import android.view.View
import app.color.query.Card
import org.jdeferred.DoneCallback

class ColorsCallback(val fragment: CollectionFragment) : DoneCallback<List<Card>> {
    override fun onDone(result: List<Card>) {
        // This fails fast off the main thread, because the adapter and views must be touched
        // there.
        if(Looper.myLooper() != Looper.getMainLooper())
            throw AssertionError("not in main thread")

        fragment.gridAdapter.setCards(result)
        val animator = ObjectAnimator.ofFloat(fragment.recyclerView, View.ALPHA, 1f)
        animator.duration = 300
        animator.start()
    }
}
