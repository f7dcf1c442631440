/*
 * Expands the sheet when run; show posts it to the main looper.
 */
package app.navigation

class ShowSheetRunnable(val presenter: BottomSheetPresenter): Runnable {
    override fun run() {
        presenter.setExpanded(true)
    }
}
