/*
 * Full-screen viewer for an ImpressionGallery, set up by the host through color, activeIndex,
 * listener and sourceView before its view is created. onCreateView applies those values once and
 * keeps the gallery hidden with a transparent background. When the gallery reports ready, onReady
 * starts a 300 ms zoom between sourceView and the active image. On exit, onCreateAnimator starts
 * the opposite zoom and returns a placeholder with the same duration. During both zooms,
 * BackgroundFadeInterpolator moves the background alpha. Index changes are relayed to the host's
 * listener, and sharing goes through the activity's permission request.
 */
package app.impression

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import app.color.LabColor
import app.navigation.FragmentChangeListener
import app.navigation.PermissionActivity
import com.bratavan.deck.ImpressionGallery
import com.bratavan.deck.R
import app.util.AndroidUtils

class ImpressionFragment : Fragment(), ImpressionGallery.Listener {

    /**
     * Assigned in onCreateView; reading any of these four earlier throws, and ShareCallback and
     * BackgroundFadeInterpolator read gallery and background.
     */
    private lateinit var closeButton: ImageButton
    private lateinit var shareButton: ImageButton
    lateinit var gallery: ImpressionGallery
    lateinit var background: View

    /**
     * Read only in onCreateView, so changing color or activeIndex afterwards does not reach an
     * existing gallery.
     */
    var color: LabColor? = null
    var activeIndex: Int? = null

    var listener: ActiveIndexListener? = null
    /**
     * The view the zoom runs against; while it is null, animateTransition returns null and no zoom
     * runs.
     */
    var sourceView: ZoomImageView? = null

    // Asks for storage permission; ShareCallback shares the active
    // impression once the request has been granted.
    fun requestStoragePermission() {

        // If the activity is not a PermissionActivity, nothing is requested and nothing is shared.
        val activity = activity as? PermissionActivity
        activity?.let { it ->

            it.requestPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "Android_Permission_Share"
            ).done(ShareCallback(this))
        }
    }

    private fun animateTransition(fadeIn: Boolean): Animator? {

        // Local copy, because Kotlin will not smart-cast a mutable property to non-null.
        val sourceView = sourceView
        val imageView = gallery.activeImpressionView?.imageView

        if (sourceView != null && imageView != null) {
            // The gallery stays invisible from onCreateView until a transition can actually run.
            gallery.visibility = View.VISIBLE

            // Only the zoom follows this curve; the background alpha is set from the uneased
            // input.
            val interpolator = BackgroundFadeInterpolator(
                this, fadeIn, 0.455f, 0.03f, 0.515f, 0.955f
            )
            val animator = if (fadeIn) {
                AndroidUtils.zoomAnimator(imageView, sourceView, interpolator)
            } else {
                AndroidUtils.zoomAnimator(sourceView, imageView, interpolator)
            }

            // Set before the animator starts so there is no stale frame: fadeIn true starts opaque
            // and ends at 0, while false starts at 0 and ends at 1.
            background.alpha = if (fadeIn) 1f else 0f
            animator.duration = 300
            return animator
        }
        return null
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {

        // The target is null, so this animator changes no view; the opening zoom is started from
        // onReady instead.
        if (enter) {
            //Prevents extra animator
            return ObjectAnimator.ofFloat(null, View.ALPHA, 1f)
        }

        // The exit zoom starts here, outside the fragment transition that Android runs.
        val transition = animateTransition(true)
        transition?.start()

        // The placeholder takes the zoom's duration (300 ms, or 0 when no zoom was built), so the
        // fragment transition lasts as long as the zoom.
        return ObjectAnimator.ofFloat(
            null, View.ALPHA, 1f
        ).apply { duration = transition?.duration ?: 0 }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_impression, container, false)
        closeButton = view.findViewById<ImageButton>(R.id.fragment_impression_close)
        shareButton = view.findViewById<ImageButton>(R.id.fragment_impression_share)
        gallery = view.findViewById<ImpressionGallery>(R.id.fragment_impression_gallery)
        background = view.findViewById(R.id.fragment_impression_background)

        // Hidden and transparent until animateTransition makes the gallery visible and fades the
        // background in.
        gallery.zoomEnabled = true
        gallery.visibility = View.INVISIBLE
        background.alpha = 0f

        color?.let { gallery.setColor(it) }
        gallery.listener = this
        // Close and share use the same listener class, told apart by 0 and 1.
        closeButton.setOnClickListener(BackClickListener(0, this))
        shareButton.setOnClickListener(BackClickListener(1, this))
        activeIndex?.let { gallery.activeIndex = it }

        return view
    }

    override fun onImpressionSelected(impression: ImpressionView) {
    }

    override fun onIndexChanged(index: Int) {
        // Relays the gallery's index, for example to GalleryListenerAdapter, so the originating
        // gallery follows it.
        listener?.onIndexChanged(index)
    }

    override fun onResume() {
        super.onResume()
        (activity as? FragmentChangeListener)?.onFragmentChanged(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the viewer ends full screen, so the next one can open.
        (activity as? FragmentChangeListener)?.onCancelled()
    }

    override fun onStop() {
        super.onStop()
        // Removes any system UI visibility listener left on the window's decor view.
        activity?.window?.decorView?.setOnSystemUiVisibilityChangeListener(null)
    }

    /**
     * Reached through the gallery's listener, for example from ActivationRunnable, once the active
     * image exists to zoom.
     */
    override fun onReady() {
        animateTransition(false)?.start()
    }

    /**
     * Told the viewer's index, so the gallery it was opened from follows.
     */
    interface ActiveIndexListener {
        fun onIndexChanged(index: Int)
    }
}
