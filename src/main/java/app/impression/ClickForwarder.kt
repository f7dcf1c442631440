/*
 * Relays a click on any view to the given ImpressionView's own click handling.
 */
package app.impression

import android.view.View

class ClickForwarder(private val view: ImpressionView)
    : View.OnClickListener {

    override fun onClick(v: View) {
        view.callOnClick()
    }
}
