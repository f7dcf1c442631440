/*
 * An ImageView whose image can be pinched to zoom and dragged, stretching with growing resistance
 * past the allowed scale and edges, and springing back on release. transform is the matrix
 * clampToBounds reads and damps into the displayed imageMatrix. constrainMatrix gives the
 * in-bounds matrix that animateTo moves toward through snapSpring. fitToView makes the fitted
 * scale the minimum and resets the matrix; it runs again when the drawable or the view size
 * changes. pastBounds is set while clamping and decides whether the parent may take over a
 * one-finger gesture.
 */
package app.impression

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Size
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem

class ZoomImageView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ImageView(context, attrs, defStyleAttr) {


    /**
     * Set by clampToBounds; while true, a one-finger gesture lets the parent intercept touches.
     */
    internal var pastBounds = false;
    /**
     * Last laid-out size, so onLayout refits only when it changes.
     */
    private var lastSize: Size? = null;
    /**
     * Defaults until fitToView sets minScale to the fitted scale and maxScale to the larger of 2.5
     * and that.
     */
    internal var minScale = 0.5f;
    internal var maxScale = 2.5f;


    private val springSystem = SpringSystem.create();
    internal val snapSpring = springSystem.createSpring();
    internal val scaleDetector: ScaleGestureDetector;
    private val gestureDetector: GestureDetector;
    /**
     * The matrix clampToBounds reads; a non-animated animateTo sets it to the target.
     */
    internal var transform: Matrix = Matrix();
    /**
     * Point that scaling is applied around; fitToView puts it at the view centre.
     */
    internal var pivot: PointF = PointF(0f, 0f);

    /**
     * Set while an animated snap runs, and cleared whenever a new snap or fit starts.
     */
    internal var updateAction: ((Float) -> Boolean)? = null;

    var zoomEnabled = true;

    /**
     * Horizontal overshoot beyond which a zoomed-in image counts as past its bounds.
     */
    private val maxOverscrollPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f, context.resources.displayMetrics);

    init {
        scaleDetector = ScaleGestureDetector(context, ScaleListener(this));
        // Double-tap-and-drag zoom is off, so only pinch (and stylus on API 23+) scales.
        scaleDetector.isQuickScaleEnabled = false;

        gestureDetector = GestureDetector(context, GestureListener(this));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scaleDetector.isStylusScaleEnabled = true;
        }

        snapSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(0.1, 18.0));
        snapSpring.addListener(SpringListener(this));

        scaleType = ScaleType.MATRIX;
    }


    /**
     * Feeds both detectors, but returns only the GestureDetector's result.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomEnabled) return false;

        val gesture = gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        val action = event.action;
        // When the last finger lifts or the gesture is cancelled with no animation running, the
        // image springs back into bounds and pastBounds resets.
        if (snapSpring.isAtRest && event.pointerCount == 1 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            snapToBounds(true);
            pastBounds = false;
        }

        parent?.also {
            // The parent may intercept only for a single finger past the bounds.
            it.requestDisallowInterceptTouchEvent(!pastBounds || event.pointerCount != 1);
        }

        return gesture;

    }


    // We call fitToView() here so that we can
    // update the scaling factors once the drawable is set
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable);
        fitToView();
    }


    /**
     * Maps transform into the displayed imageMatrix, letting the image go past the scale and edge
     * limits only with resistance. Below minScale, the shown shortfall is (1 - 1/(1 +
     * d*0.6875))*0.8, where d is the raw shortfall, so it never reaches 0.8. Example: minScale 1
     * and scale 0.5 give 0.205, so the shown scale is 0.795. Above maxScale works the same way.
     */
    internal fun clampToBounds() {
        val matrix = Matrix(transform);

        // Scale
        val vals = FloatArray(9);
        transform.getValues(vals);
        val scale = vals[Matrix.MSCALE_X]

        if (scale < minScale) {
            val adj = (1f - 1 / (1 + (minScale - scale) * 0.55f / 0.8f)) * 0.8f;
            val factor = (minScale - adj) / scale;
            matrix.postScale(factor, factor, pivot.x, pivot.y);
        } else if (scale > maxScale) {
            val adj = (1f - 1 / (1 + (scale - maxScale) * 0.55f / 0.8f)) * 0.8f;
            val factor = (maxScale + adj) / scale;
            matrix.postScale(factor, factor, pivot.x, pivot.y);
        }

        // Edge overshoot is damped the same way, up to one view width or height. Example: width
        // 1000px with 1000px over gives coeff 1/1.55 ≈ 0.645, so about 355px shows.
        val offset = computeCenterOffset(matrix);
        var coeff: Float?;
        // Scroll X
        if (offset.x < 0) {
            coeff  = 1 / (1 + (-offset.x) * 0.55f / width);
            matrix.postTranslate((1 - coeff) * width - (-offset.x), 0f);
        } else if (offset.x > 0) {
            coeff = 1 / (1 + offset.x * 0.55f / width);
            matrix.postTranslate(offset.x - (1 - coeff) * width, 0f);
        }
        // Scroll Y
        if (offset.y < 0) {
            coeff  = 1 / (1 + (-offset.y) * 0.55f / height);
            matrix.postTranslate(0f, (1 - coeff) * height - (-offset.y));
        } else if (offset.y > 0) {
            coeff = 1 / (1 + offset.y * 0.55f / height);
            matrix.postTranslate(0f, offset.y - (1 - coeff) * height);
        }

        // At or below the fitted scale any sideways offset counts; zoomed in, only more than
        // maxOverscrollPx does. The undamped offset is used.
        pastBounds = when {
            scale <= minScale -> Math.abs(offset.x) > 0f;
            else -> Math.abs(offset.x) > maxOverscrollPx;
        }

        imageMatrix = matrix;
    }


    /**
     * Returns the shift that brings the content centre into the allowed frame. Content larger than
     * the view may move by half its excess either way, while smaller content is pinned to the view
     * centre. Example: view 1000px wide, content 1600px, so the centre range is 200..800; a centre
     * at 900 gives x = -100.
     */
    private fun computeCenterOffset(matrix: Matrix): PointF {
        val draw = RectF(drawable.bounds);
        matrix.mapRect(draw);

        val view = RectF(0f, 0f, width.toFloat(), height.toFloat());

        val hOffset = Math.max(0f, draw.width() - view.width());
        val vOffset = Math.max(0f, draw.height() - view.height());
        val frame = RectF(
            view.centerX() - hOffset * 0.5f, view.centerY() - vOffset * 0.5f,
            view.centerX() + hOffset * 0.5f, view.centerY() + vOffset * 0.5f
        )

        val x = Math.min(frame.right, Math.max(frame.left, draw.centerX()));
        val y = Math.min(frame.bottom, Math.max(frame.top, draw.centerY()));

        return PointF(x - draw.centerX(), y - draw.centerY());
    }


    /**
     * Clamps the scale to minScale..maxScale around pivot, then shifts the content fully into
     * bounds; this is the target that snapping moves toward.
     */
    internal fun constrainMatrix(mat: Matrix): Matrix {
        // Get the scale value
        val vals = FloatArray(9);
        mat.getValues(vals);

        val scale = vals[Matrix.MSCALE_X]
        val constrain = Math.min(maxScale, Math.max(minScale, scale));

        val matrix = Matrix(mat);
        val factor = constrain / scale;
        matrix.postScale(factor, factor, pivot.x , pivot.y);

        val offset = computeCenterOffset(matrix);
        matrix.postTranslate(offset.x, offset.y);

        matrix.getValues(vals);

        return matrix;
    }


    fun fitToView() {
        updateAction = null;

        // Pivot is set before the null check, so it follows the view size even with no drawable.
        pivot = PointF(width * 0.5f, height * 0.5f);

        // No picture yet (or cleared): there is nothing to fit until one is set.
        if (drawable == null) return;
        val bounds = drawable.bounds;
        // Fit scale for the whole image. Example: view 1080x1920 and drawable 2000x1000 give
        // min(0.54, 1.92) = 0.54.
        minScale = Math.min(width / bounds.width().toFloat(), height / bounds.height().toFloat());
        // Keeps maxScale at least minScale, so for small images the range never inverts.
        maxScale = Math.max(2.5f, minScale);

        val matrix = Matrix();
        matrix.setScale(minScale, minScale, bounds.width() * 0.5f , bounds.height() * 0.5f);
        // Scaled to fit and centred by constrainMatrix, then shown through clampToBounds.
        transform = constrainMatrix(matrix);

        clampToBounds();
    }


    // MARK: - Animation


    // The animation is driven by a spring-system that
    // calls back on each update.

    // We pass a custom function into the update listener,
    // which lerps between the old values and the values
    // we're animating towards.
    internal fun animateTo(target: Matrix, animate: Boolean) {
        val startValues = FloatArray(9);
        // The start comes from the shown imageMatrix, which may be damped past the bounds.
        imageMatrix.getValues(startValues);
        val endValues = FloatArray(9);
        target.getValues(endValues);

        // Dropped first so an earlier animation's action no longer applies, whether or not this
        // call animates.
        updateAction = null;

        if (!animate) {
            // Both matrices are set so the next clamp starts from the target.
            imageMatrix = target;
            transform = target;
            return;
        }

        // The spring runs from 1 to 0, and each value is the weight of the start matrix against
        // the target. At 0.5, a scale going from 1 to 2 shows 1.5.
        snapSpring.setCurrentValue(1.0);

        updateAction = MatrixUpdateAction(this, startValues, endValues);

        snapSpring.setEndValue(0.0);
    }


    private fun snapToBounds(animate: Boolean) {
        // The target is the shown matrix pulled back into bounds.
        val target = constrainMatrix(imageMatrix);
        animateTo(target, animate);
    }


    /**
     * On-screen rectangle of the image under the displayed matrix.
     */
    val contentRect: RectF get() {
        val rect = RectF(drawable.bounds);
        imageMatrix.mapRect(rect);
        return rect;
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom);

        val size = Size(width, height);
        // Refits only on a real size change, so relayouts at the same size keep the user's zoom.
        if (size != lastSize) {
            lastSize = size;
            fitToView();
        }
    }
}
