/*
 * Frame that stacks a progress spinner under a zoomable image and shows recolored pictures of a
 * named figure. loadImpression clears the view and then chains a delay of initialWait ms into
 * ColorizeTask. That task decodes the figure's picture and mask from the assets, turns them into
 * OpenCV mats and hands them to a native colorize call together with the target Lab color. The
 * resulting promises are kept in a three-entry LRU cache keyed by name and color, so repeat
 * requests reuse the work. BitmapLoadCallback installs the bitmap, swaps spinner for image through
 * animateVisibility and notifies the listener.
 */
package app.impression

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import app.auth.AssetLoader
import app.auth.TaskScope
import app.color.Illuminant
import app.color.LabColor
import app.model.colors.NamedColor
import app.util.AndroidUtils
import app.util.asV1
import com.bratavan.deck.deckNative.DeckNativeJNI
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import org.jdeferred.DoneCallback
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.android.DeferredAsyncTask

class ImpressionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private var libraryLoaded = false

        /**
         * Synchronized on the companion so concurrent ColorizeTasks load OpenCV once; the flag is
         * set before loading, so a failed load is not retried.
         */
        @Synchronized
        fun loadNativeLibrary() {
            if (!libraryLoaded) {
                libraryLoaded = true

                AndroidUtils.loadOpenCV()
            }
        }

        /**
         * Promises are cached, not bitmaps, so a request made while one is still pending attaches
         * to the same work; a fourth key evicts the least recently used one.
         */
        private val bitmapCache = LruCache<String, Promise<Bitmap, Throwable, Unit>>(3)
    }
    var impression: NamedColor? = null
    var bitmap: Bitmap? = null

    var listener: OnImpressionLoadedListener? = null
    /**
     * Milliseconds to wait before colorizing starts; applies only on a cache miss.
     */
    var initialWait: Long = 200

    val progressBar: ProgressBar = ProgressBar(context).apply {
        isIndeterminate = true
        // Added before imageView, so the image is drawn above the spinner in the FrameLayout.
        addView(this, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    val imageView: ZoomImageView = ZoomImageView(context).apply {

        zoomEnabled = false
        scaleType = ImageView.ScaleType.CENTER_CROP
        addView(this, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Clicks on the image reach this view's own click listener.
        setOnClickListener(ClickForwarder(this@ImpressionView))
    }

    fun reset() {
        imageView.fitToView()
    }

    /**
     * Drops the bitmap, hides the image at once and schedules the spinner to fade in.
     */
    fun clear() {

        imageView.setImageBitmap(null)
        imageView.alpha = 0f
        bitmap = null

        animateVisibility(true, false)
    }

    fun setZoomEnabled(enabled: Boolean) {

        // Getting imageView ready in case we load up an image
        imageView.zoomEnabled = enabled
        imageView.scaleType = if (enabled) ImageView.ScaleType.MATRIX else ImageView.ScaleType.CENTER_CROP
    }

    /**
     * loading true hides the image and shows the spinner, and false does the opposite. Animated
     * fades last 400 ms, and the spinner's fade-in waits 800 ms.
     */
    fun animateVisibility(loading: Boolean, animate: Boolean) {

        if (animate) {
            val imageAnimator = ObjectAnimator.ofFloat(
                imageView, View.ALPHA, if (loading) 0f else 1f)

            imageAnimator.duration = 400
            imageAnimator.interpolator = DecelerateInterpolator()
            imageAnimator.start()

            val progressAnimator = ObjectAnimator.ofFloat(
                progressBar, View.ALPHA, if (loading) 1f else 0f)

            progressAnimator.duration = 400
            if (loading) {
                progressAnimator.startDelay = 800
            }
            progressAnimator.interpolator = DecelerateInterpolator()
            progressAnimator.start()

        } else {
            // Without animation, the spinner always drops to 0 and, while loading, fades in over
            // 400 ms after 600 ms.
            imageView.alpha = if (loading) 0f else 1f
            progressBar.alpha = 0f

            if (loading) {
                val progressAnimator = ObjectAnimator.ofFloat(progressBar, View.ALPHA, 1f)
                progressAnimator.duration = 400
                progressAnimator.startDelay = 600
                progressAnimator.interpolator = DecelerateInterpolator()
                progressAnimator.start()
            }
        }
    }

    fun loadImpression(figure: NamedColor, color: LabColor) {

        clear()
        impression = figure

        animateVisibility(true, false)

        // The key joins the figure name and the color's toString with a colon, so colors with
        // equal strings share an entry.
        val key = "${figure.name}:${color}"
        // On a miss the delay-then-colorize chain is cached at once, before it resolves.
        val promise = bitmapCache[key] ?: run {

            AndroidUtils.delay<Unit, Throwable, Unit>(TaskScope.create(), initialWait, Unit).asV1().then(
                ColorizeStarter(figure, color)

            ).also { bitmapCache.put(key, it) }
        }

        promise.let {
            // isResolved is read when the callback is attached. A finished cached bitmap gives
            // animate = true, which the callback inverts into an instant swap, while a fresh load
            // fades in.
            it.done(BitmapLoadCallback(this, it.isResolved))
        }
    }

    private class ColorizeStarter(private val impression: NamedColor, private val color: LabColor)
        : DonePipe<Unit, Bitmap, Throwable, Unit> {

        /**
         * Runs once the delay resolves; returning the task's promise makes the chain resolve with
         * the colorized bitmap.
         */
        override fun pipeDone(result: Unit?): Promise<Bitmap, Throwable, Unit> {

            val task = ColorizeTask(impression, color)
            task.execute()
            return task.promise()
        }
    }

    private class ColorizeTask(private val impression: NamedColor, private val color: LabColor)
        : DeferredAsyncTask<Unit, Unit, Bitmap>() {

        override fun doInBackgroundSafe(vararg params: Unit?): Bitmap {
            loadNativeLibrary()

            // Both colors are taken to the D65_2 illuminant, so the lightness difference compares
            // like with like.
            val targetColor = color.withIlluminant(Illuminant.D65_2)
            val baseColor = impression.base.withIlluminant(Illuminant.D65_2)

            // Each figure needs the assets "<name>.jpg" and "<name>_mask.png".
            val bitmap = BitmapFactory.decodeStream(AssetLoader.openAsset(
                "${impression.name}.jpg"))
            val mask = BitmapFactory.decodeStream(AssetLoader.openAsset(
                "${impression.name}_mask.png"))

            val matImg = Mat()
            val matMask = Mat()
            Utils.bitmapToMat(bitmap, matImg)
            Utils.bitmapToMat(mask, matMask)

            val matMaskGray = Mat()
            val matDest = Mat()
            // The mask to gray, and the picture's alpha channel dropped
            Imgproc.cvtColor(matMask, matMaskGray, Imgproc.COLOR_RGBA2GRAY)
            Imgproc.cvtColor(matImg, matDest, Imgproc.COLOR_RGBA2RGB)

            // Release unneeded mats
            matImg.release()
            matMask.release()

            // Edits matDest in place, limited by the gray mask; it receives the lightness
            // difference, but the target's absolute greenRed and blueYellow values.
            DeckNativeJNI.colorize_colorize(
                matDest.nativeObj,
                matMaskGray.nativeObj,
                (targetColor.lightness - baseColor.lightness),
                targetColor.greenRed,
                targetColor.blueYellow)

            matMaskGray.release()

            // The result is copied back into the decoded picture's bitmap, which is then returned.
            Utils.matToBitmap(matDest, bitmap, false)
            matDest.release()

            return bitmap
        }
    }

    interface OnImpressionLoadedListener {
        /**
         * Called each time a bitmap has been put on the view.
         */
        fun onImpressionShown(view: ImpressionView)
    }
}

/**
 * animate is true when the promise had already resolved, and it is inverted before it reaches
 * animateVisibility.
 */
private class BitmapLoadCallback(private val view: ImpressionView, private val animate: Boolean)
    : DoneCallback<Bitmap> {

    override fun onDone(result: Bitmap?) {
        val bitmap = result

        view.imageView.setImageBitmap(bitmap)
        view.bitmap = bitmap

        view.animateVisibility(false, !animate)

        view.listener?.onImpressionShown(view)
    }
}
