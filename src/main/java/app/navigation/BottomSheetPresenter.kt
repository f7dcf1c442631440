/*
 * Shows a fragment in a bottom sheet added on top of a container view. The constructor inflates a
 * wrapper, attaches a hideable behavior that starts hidden, and commits the fragment into the
 * wrapper. show then posts a runnable to the main looper that expands the sheet, so the expansion
 * runs after the current message. SheetCallback tears everything down once the sheet reaches the
 * hidden state. SheetLayoutListener keeps peekHeight in step with the container.
 */
package app.navigation

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.bratavan.R
import com.bratavan.ui.ExtBottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BottomSheetPresenter private constructor(activity: AppCompatActivity, container: ViewGroup, backgroundView: View, presented: Fragment) {
    val behavior = ExtBottomSheetBehavior<View>()
    val layoutListener = SheetLayoutListener(this)
    var listener: SheetListener? = null

    init {
        val id = View.generateViewId()
        val wrapper = LayoutInflater.from(activity).inflate(R.layout.sheet, container, false)
        // The content view gets a fresh id so the add transaction below targets this wrapper, even
        // when several sheets are open at once.
        wrapper.findViewById<View>(R.id.sheet_content).id = id
        val params = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val wrapperCallback = SheetFragmentCallback(presented, wrapper)
        // peekHeight is the container's inner height, for example 800 minus 20 top and 30 bottom
        // padding gives 750.
        behavior.peekHeight = container.height - (container.paddingTop + container.paddingBottom)
        behavior.isHideable = true
        behavior.state = BottomSheetBehavior.STATE_HIDDEN
        behavior.setBottomSheetCallback(SheetCallback(this, container, activity, presented, wrapperCallback, wrapper, backgroundView))
        params.behavior = behavior
        wrapper.layoutParams = params
        container.addView(wrapper)
        container.addOnLayoutChangeListener(layoutListener)
        // This is registered before the commit so the callback is in place when the presented
        // fragment is attached; false means fragments nested below it are not reported.
        @Suppress("DEPRECATION")
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(wrapperCallback, false)
        activity.supportFragmentManager.beginTransaction().add(id, presented).commit()
    }

    companion object {
        fun show(activity: AppCompatActivity, container: ViewGroup, backgroundView: View, presented: Fragment): BottomSheetPresenter {
            val bottomSheetPresenter = BottomSheetPresenter(activity, container, backgroundView, presented)
            Handler(Looper.getMainLooper())
                    .post(ShowSheetRunnable(bottomSheetPresenter))
            return bottomSheetPresenter
        }
    }

    /**
     * Passing false hides the sheet, which makes SheetCallback remove the fragment and the
     * wrapper.
     */
    fun setExpanded(expanded: Boolean) {
        behavior.state = if(expanded) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_HIDDEN
    }

    interface SheetListener {
        fun onSheetSlide(presenter: BottomSheetPresenter, slideOffset: Float)
        fun onSheetHidden(presenter: BottomSheetPresenter)
    }

}
