/*
 * On a click, passes the owner's match to its onAccept callback, and does nothing if either is
 * null.
 */
package app.impression

import android.view.View

internal class AcceptClickListener(private val owner : MatchDetailFragment) : View.OnClickListener {
    override fun onClick(v : View?) {
        owner.match?.let { owner.onAccept?.invoke(it) }
    }
}
