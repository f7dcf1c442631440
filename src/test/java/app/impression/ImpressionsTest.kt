/*
 * Tests the picture gallery of the match detail: recolouring each sample picture's masked area to
 * a card's colour, paging with a remembered last picture, the full-screen viewer opened by a tap,
 * double-tap zoom, a zoom view that fits late pictures, and sharing gated on storage permission.
 * FullScreenHost mimics the activity's full-screen layer. onFragmentChanged adds a fragment on a
 * back stack above the content, and onCancelled hides that layer again. detail() places a match
 * detail in the content and waits for its first bitmap. Recolouring runs on a background thread
 * after a delay, so until advances the main looper's clock in steps.
 */
package app.impression

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.auth.AssetLoader
import app.color.Illuminant.D65_10
import app.color.LabColor
import app.color.contrast.ColorMatch
import app.color.query.Card
import app.navigation.FragmentChangeListener
import app.navigation.PermissionActivity
import cz.intik.overflowindicator.OverflowPagerIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Hosts full-screen fragments the way MainActivity does. */
class FullScreenHost : PermissionActivity(), FragmentChangeListener {
    /**
     * content holds the detail fragments. fullScreenView is a layer above it, hidden until a
     * fragment goes full screen.
     */
    lateinit var content: FrameLayout
    lateinit var fullScreenView: FrameLayout
    var fullScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        setContentView(root)
        // Generated ids let fragment transactions target these containers.
        content = FrameLayout(this).apply { id = View.generateViewId() }
        fullScreenView = FrameLayout(this).apply { id = View.generateViewId(); visibility = View.GONE }
        root.addView(content)
        root.addView(fullScreenView)
    }

    override fun onFragmentChanged(fragment: Fragment) {
        // The flag blocks a second full-screen fragment while one is shown, and the tests read it
        // to see whether the viewer is up.
        if (fullScreen) return
        fullScreen = true
        fullScreenView.visibility = View.VISIBLE
        // With the transaction on the back stack, a back press pops the viewer.
        supportFragmentManager.beginTransaction().add(fullScreenView.id, fragment).addToBackStack("fullscreen").commit()
    }

    override fun onCancelled() {
        // Cancelling only clears the flag and hides the layer. It removes no fragment.
        if (!fullScreen) return
        fullScreen = false
        fullScreenView.visibility = View.GONE
    }
}

@RunWith(RobolectricTestRunner::class)
class ImpressionsTest {

    /**
     * Each test builds its own host activity.
     */
    private val activity = Robolectric.buildActivity(FullScreenHost::class.java).setup().get()
    private val red = LabColor(45.0, 60.0, 40.0, D65_10)
    private val blue = LabColor(40.0, 10.0, -55.0, D65_10)

    // ImpressionView keeps its pictures in a static cache whose pending entries die with a test's
    // looper: each test takes colours of its own.
    private fun grey(l: Double) = LabColor(l, 0.0, 0.0, D65_10)

    // The pictures are recoloured on a background thread after a delay; the main looper then shows them.
    private fun until(condition: () -> Boolean) {
        // idleFor moves the looper's clock forward by 50 ms, so delayed recolouring tasks actually
        // run. Polling stops after 20 s of real time.
        val end = System.currentTimeMillis() + 20_000   // the first loads OpenCV's natives
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("condition not met")
    }

    private fun detail(lab: LabColor): MatchDetailFragment {
        // The match has no observation, only a card with the given Lab. replace swaps out any
        // earlier detail, and the wait holds until the active picture has a bitmap.
        val fragment = MatchDetailFragment.newInstance(ColorMatch(null, Card(1, "ESS", "ESS 1", "Test", 1, lab)))
        activity.supportFragmentManager.beginTransaction().replace(activity.content.id, fragment).commit()
        until { fragment.impressionGallery?.activeImpressionView?.bitmap != null }
        return fragment
    }

    /**
     * The active picture view of the detail's gallery. It fails if the gallery has not been
     * created.
     */
    private val MatchDetailFragment.shown get() = impressionGallery!!.activeImpressionView!!
    /**
     * singleOrNull gives null both when no viewer is present and when more than one is.
     */
    private val viewer get() = activity.supportFragmentManager.fragments.filterIsInstance<ImpressionFragment>().singleOrNull()

    @Test
    fun theMatchDetailRecoloursTheMaskedAreaOfEachPictureToTheColour() {
        // The untouched asset is decoded so the recoloured pixels can be compared with it.
        val picture = BitmapFactory.decodeStream(AssetLoader.openAsset("living.jpg"))
        fun check(lab: LabColor): Int {
            val shown = detail(lab).shown
            assertEquals("living", shown.impression!!.name)
            val bitmap = shown.bitmap!!
            // outside the mask (a frame of a tenth of each side) nothing changes
            assertEquals(picture.getPixel(5, 5), bitmap.getPixel(5, 5))
            assertEquals(picture.getPixel(470, 300), bitmap.getPixel(470, 300))
            // Pixel (240, 160) lies inside the mask. Its colour is returned so the caller can
            // judge the recolouring.
            return bitmap.getPixel(240, 160)
        }
        val reddened = check(red)
        val blued = check(blue)
        // Recolouring to red must leave red above both green and blue by more than 60, and blue
        // must lead in the same way for the blue card.
        assertTrue(Color.red(reddened) > Color.green(reddened) + 60 && Color.red(reddened) > Color.blue(reddened) + 60)
        assertTrue(Color.blue(blued) > Color.red(blued) + 60)
    }

    @Test
    fun swipingMovesThePageIndicatorAndTheLastPictureIsRemembered() {
        // Each call to detail uses a distinct grey lightness, as the note about the cache above
        // requires.
        val first = detail(grey(30.0))
        val gallery = first.impressionGallery!!
        val indicator = first.view!!.findViewById<OverflowPagerIndicator>(R.id.fragment_match_detail_pager)
        // Three pictures give three pages.
        assertEquals(3, indicator.pageCount)
        // Scrolling by one gallery width moves to page 1, the bedroom picture.
        gallery.scrollBy(gallery.width, 0)
        assertEquals(1, indicator.selectedPage)
        assertEquals("bedroom", gallery.activeImpressionView!!.impression!!.name)

        // A new detail opens on the bedroom picture at index 1, so the last page is remembered
        // across fragments.
        val again = detail(grey(35.0))
        until { again.shown.impression!!.name == "bedroom" }
        assertEquals(1, again.impressionGallery!!.activeIndex)
    }

    @Test
    fun tappingAPictureOpensTheViewerAndCloseOrBackLeaveItTwiceInARow() {
        val detail = detail(grey(40.0))
        val source = detail.shown
        // The decor view's child count is recorded before any zoom. The zoom-in animation adds a
        // layer temporarily, and that layer must be gone again afterwards.
        val layers = (activity.window.decorView as FrameLayout).childCount
        // The viewer is opened and left twice, once with its close button and once with back. Each
        // exit must restore the flag, the layer and the decor count, or the second opening would
        // fail.
        for (close in listOf<() -> Unit>({ viewer!!.view!!.findViewById<View>(R.id.fragment_impression_close).performClick() },
                { activity.onBackPressed() })) {
            // Tapping the picture opens the viewer through onFragmentChanged.
            source.performClick()
            until { viewer?.gallery?.visibility == View.VISIBLE }
            assertTrue(activity.fullScreen)
            assertEquals(View.VISIBLE, activity.fullScreenView.visibility)
            // the zoom in put the picture back in its place and took its layer away
            until { source.imageView.parent === source && (activity.window.decorView as FrameLayout).childCount == layers }
            close()
            // The viewer must be gone before the flag and the layer are checked.
            until { viewer == null }
            assertFalse(activity.fullScreen)
            assertEquals(View.GONE, activity.fullScreenView.visibility)
            assertEquals(layers, (activity.window.decorView as FrameLayout).childCount)
        }
    }

    @Test
    fun aDoubleTapZoomsInAndAnotherZoomsBack() {
        detail(grey(50.0)).shown.performClick()
        until { viewer?.gallery?.activeImpressionView?.bitmap != null }
        val image = viewer!!.gallery.activeImpressionView!!.imageView
        // The current zoom is read as the x scale of the image matrix.
        fun scale() = FloatArray(9).also { image.imageMatrix.getValues(it) }[Matrix.MSCALE_X]
        fun doubleTap() {
            val t = SystemClock.uptimeMillis()
            // Both taps land on the image's centre. Downs and ups are sent at 0, 50, 150 and 200
            // ms after t, close enough to count as a double tap. The 3 s idle then finishes the
            // zoom animation.
            val (x, y) = image.width / 2f to image.height / 2f
            for ((time, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP,
                    150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
                image.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, x, y, 0))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
        val fit = scale()
        doubleTap()
        // The first double tap zooms to maxScale, which is more than twice the fitted scale. The
        // second returns to the fit.
        assertEquals(image.maxScale, scale(), 0.01f)
        assertTrue(scale() > fit * 2)
        doubleTap()
        assertEquals(fit, scale(), 0.01f)
    }

    @Test
    fun aZoomViewLaidOutBeforeItsPictureOrClearedFitsThePictureItIsGiven() {
        val view = ZoomImageView(activity)
        // The view is laid out at 200 × 100 and cleared before getting a 100 × 100 bitmap. Fitting
        // takes the smaller ratio, min(200/100, 100/100) = 1, so minScale must be 1.
        view.layout(0, 0, 200, 100)
        view.setImageDrawable(null)
        view.setImageBitmap(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888))
        assertEquals(1f, view.minScale, 0.001f)
    }

    @Test
    fun shareSendsTheRecolouredPictureOnlyWhenStorageIsAllowed() {
        detail(grey(60.0)).shown.performClick()
        until { viewer?.gallery?.activeImpressionView?.bitmap != null }
        fun share(result: Int): Intent? {
            // Share first asks for write-external-storage. The test delivers the chosen result
            // through the requestPermissions dispatch, idles, and returns whatever activity was
            // started next.
            viewer!!.view!!.findViewById<View>(R.id.fragment_impression_share).performClick()
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions.single())
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(activity).nextStartedActivity
        }
        // A refusal starts nothing.
        assertNull(share(PackageManager.PERMISSION_DENIED))
        val chooser = share(PackageManager.PERMISSION_GRANTED)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // A grant starts a chooser wrapping an ACTION_SEND of an image, with the recoloured
        // picture attached as a stream extra.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM))
    }
}
