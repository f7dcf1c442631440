package app.impression

import android.graphics.Matrix
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent

internal class GestureListener(private val owner : ZoomImageView) : GestureDetector.SimpleOnGestureListener() {

    /**
     * Must return true, or GestureDetector ignores the rest of the gesture.
     */
    override fun onDown(e : MotionEvent) : Boolean = true

    override fun onScroll(scrollStart : MotionEvent?, scrollEnd : MotionEvent, distanceX : Float, distanceY : Float) : Boolean  {
        val matrixValues = FloatArray(9)
        owner.transform.getValues(matrixValues)
        // Panning is blocked at or below minimum zoom unless a pinch is running; pastBounds
        // then lets the parent take the gesture.
        if (!owner.scaleDetector.isInProgress && matrixValues[Matrix.MSCALE_X] <= owner.minScale)   {
            owner.pastBounds = true
            return false
        }
        owner.snapSpring.setAtRest()
        // Distances are previous minus current position, so the content moves opposite to them.
        owner.transform.postTranslate(-distanceX, -distanceY)
        owner.clampToBounds()
        return false
    }

    override fun onDoubleTap(event : MotionEvent) : Boolean   {
        owner.pivot = PointF(event.x, event.y)
        val scaleValues = FloatArray(9)
        owner.transform.getValues(scaleValues)
        // Toggles zoom: from above minimum back to minimum, otherwise to maximum; e.g. scale 1,
        // maximum 3 gives factor 3.
        val scaleFactor = (if (scaleValues[Matrix.MSCALE_X] > owner.minScale) owner.minScale else owner.maxScale) / scaleValues[Matrix.MSCALE_X]
        // Works on a copy, so the current matrix stays unchanged until the transition runs.
        val targetMatrix = Matrix(owner.transform).apply { postScale(scaleFactor, scaleFactor, (event.x), (event.y)) }
        // snapped: the target is held within the zoom and pan limits
        owner.animateTo(owner.constrainMatrix(targetMatrix), true)
        return true
    }

    override fun onSingleTapConfirmed(event : MotionEvent) : Boolean    {
        owner.performClick()
        return true
    }
}
