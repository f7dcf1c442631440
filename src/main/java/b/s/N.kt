package b.s

import android.animation.Animator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.Interpolator
import app.auth.TaskScope
import org.jdeferred2.Promise
import org.jdeferred2.impl.DeferredObject

/**
 * Project helpers shared by the scan, device and impression code.
 */
object N {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Throws unless called on the main thread.
     */
    @JvmStatic
    fun a() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "not on the main thread" }
    }

    /**
     * A promise resolved with value after delay ms, unless scope is done by then.
     */
    @JvmStatic
    fun <D, F, P> a(scope: TaskScope, delay: Long, value: D): Promise<D, F, P> {
        val deferred = DeferredObject<D, F, P>()
        handler.postDelayed({ if (!scope.isDone()) deferred.resolve(value) }, delay)
        return deferred.promise()
    }

    /**
     * The app's version name, as reported with the sensor events.
     */
    @JvmStatic
    fun a(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    /**
     * Loads OpenCV's native library. Written by the impressions issue.
     */
    @JvmStatic
    fun d() {
        TODO("OpenCV's native library: written by the impressions issue")
    }

    /**
     * The animator that zooms one view onto another. Written by the impressions issue.
     */
    @JvmStatic
    fun a(from: View, to: View, interpolator: Interpolator): Animator {
        TODO("view-to-view zoom: written by the impressions issue")
    }

}
