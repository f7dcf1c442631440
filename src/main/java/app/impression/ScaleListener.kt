/*
 * Pinch zoom: each scale step multiplies the owner's transform around the focus point and clamps
 * it. A new pinch stops the snap spring so the animation doesn't overwrite the gesture.
 */
package app.impression

import android.graphics.PointF
import android.view.ScaleGestureDetector

internal class ScaleListener(private val owner : ZoomImageView) : ScaleGestureDetector.OnScaleGestureListener {

    override fun onScale(detector : ScaleGestureDetector) : Boolean {
        // Records the latest focus point as the owner's pivot.
        owner.pivot = PointF(detector.focusX, detector.focusY)
        val scaleFactor = detector.scaleFactor
        owner.transform.postScale(scaleFactor, scaleFactor, detector.focusX, detector.focusY)
        owner.clampToBounds()
        return true
    }

    override fun onScaleBegin(detector : ScaleGestureDetector) : Boolean {
        owner.snapSpring.setAtRest()
        return true
    }

    override fun onScaleEnd(detector : ScaleGestureDetector) {}

}
