package app.util

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.widget.FrameLayout
import app.auth.TaskScope
import app.navigation.ViewTransitionEndListener
import org.bytedeco.javacpp.Loader
import org.bytedeco.opencv.opencv_java
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

/**
 * Project helpers shared by the scan, device and impression code.
 */
object AndroidUtils {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Throws unless called on the main thread.
     */
    @JvmStatic
    fun assertMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "not on the main thread" }
    }

    /**
     * A promise resolved with value after delay ms, unless scope is done by then.
     */
    @JvmStatic
    fun <D, F, P> delay(scope: TaskScope, delay: Long, value: D): Promise<D, F, P> {
        val deferred = DeferredObject<D, F, P>()
        handler.postDelayed({ if (!scope.isDone()) deferred.resolve(value) }, delay)
        return deferred.promise()
    }

    /**
     * The app's version name, as reported with the sensor events.
     */
    @JvmStatic
    fun getVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * Loads OpenCV's native library (opencv_java, which the org.opencv classes bind to).
     */
    @JvmStatic
    fun loadOpenCV() {
        Loader.load(opencv_java::class.java)
    }

    /**
     * Zooms view onto target: view leaves its place (a blank view of its size keeps it) for a layer
     * over the window, where it moves and resizes from its own bounds to target's. At the end
     * ViewTransitionEndListener puts it back. The caller sets the duration and starts it.
     */
    @JvmStatic
    fun zoomAnimator(view: View, target: View, interpolator: Interpolator): Animator {
        val group = view.rootView as ViewGroup
        val from = bounds(view, group)
        val to = bounds(target, group)
        val params = view.layoutParams
        val width = params.width
        val height = params.height
        val placeholder = View(view.context)
        replaceView(view, placeholder, ViewGroup.LayoutParams(view.width, view.height))

        val layout = FrameLayout(view.context)
        group.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        params.width = from.width()
        params.height = from.height()
        layout.addView(view, params)
        // laid out now, so the first frame already places view from where the layer put it
        layout.measure(View.MeasureSpec.makeMeasureSpec(group.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(group.height, View.MeasureSpec.EXACTLY))
        layout.layout(0, 0, group.width, group.height)

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.interpolator = interpolator
        animator.addUpdateListener {
            val t = it.animatedValue as Float
            fun lerp(start: Int, end: Int) = (start + (end - start) * t).toInt()
            view.layoutParams.width = lerp(from.width(), to.width())
            view.layoutParams.height = lerp(from.height(), to.height())
            view.translationX = lerp(from.left, to.left) - view.left.toFloat()
            view.translationY = lerp(from.top, to.top) - view.top.toFloat()
            view.requestLayout()
        }
        animator.addListener(ViewTransitionEndListener(layout, view, group, params, width, height, placeholder))
        return animator
    }

    /**
     * Puts replacement, laid out with params, in view's place in its parent.
     */
    @JvmStatic
    fun replaceView(view: View, replacement: View, params: ViewGroup.LayoutParams) {
        val parent = view.parent as ViewGroup
        val index = parent.indexOfChild(view)
        parent.removeViewAt(index)
        parent.addView(replacement, index, params)
    }

    private fun bounds(view: View, group: View): Rect {
        val at = IntArray(2)
        val origin = IntArray(2)
        view.getLocationInWindow(at)
        group.getLocationInWindow(origin)
        val left = at[0] - origin[0]
        val top = at[1] - origin[1]
        return Rect(left, top, left + view.width, top + view.height)
    }

}
