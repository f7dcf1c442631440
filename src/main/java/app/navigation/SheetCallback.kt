/*
 * Drives the sheet's visual effects and teardown from behavior events. Sliding fades and shrinks
 * the background view. Reaching the hidden state removes the fragment, the listeners and the
 * wrapper, then notifies the presenter's listener.
 */
package app.navigation

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior

class SheetCallback(val presenter: BottomSheetPresenter, val container: ViewGroup, val activity: AppCompatActivity, val presented: Fragment,  val wrapperCallback: SheetFragmentCallback, val wrapperView: View, val backgroundView: View): BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int)  {
        if(newState == BottomSheetBehavior.STATE_HIDDEN) {
            container.removeOnLayoutChangeListener(presenter.layoutListener)
            activity.supportFragmentManager.beginTransaction()
                    .remove(presented)
                    .commitAllowingStateLoss()
            activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(wrapperCallback)
            container.removeView(wrapperView)
            // A slideOffset of -1 gives offset = 0, restoring the background to alpha 1 and scale 1.
            onSlide(bottomSheet, -1f)
            presenter.listener?.onSheetHidden(presenter)
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float){
        var offset = slideOffset
        if (offset.isNaN()) {
            offset = 0f
        }
        // slideOffset runs from -1 (hidden) to 1 (expanded), shifted here to 0..2. At 1, alpha is
        // 0.5 and scale 0.98; at 2, alpha is 0 and scale 0.96. NaN counts as 0. The listener
        // receives the shifted value.
        offset += 1f
        backgroundView.alpha = 1f - (0.5f * offset)
        backgroundView.scaleX = 0.98f + ((1 - offset) * 0.02f)
        backgroundView.scaleY = 0.98f + ((1 - offset) * 0.02f)
        presenter.listener?.onSheetSlide(presenter, offset)
    }

}
