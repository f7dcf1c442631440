/*
 * On each container layout change, peekHeight is reset to the container height minus its vertical
 * padding.
 */
package app.navigation

import android.view.View

class SheetLayoutListener(val presenter: BottomSheetPresenter): View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        presenter.behavior.peekHeight = view.height - (view.paddingTop + view.paddingBottom)
    }

}
