package com.bratavan.deck.deckNative

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * The pictures' recolouring, on OpenCV's Java API.
 */
object DeckNativeJNI {

    /**
     * In the area where the gray mask is not 0, shifts the CIELAB lightness of the 8-bit RGB
     * picture by dL and sets a and b to the target's, in place. Both Mats are the caller's, given
     * by address.
     */
    @JvmStatic
    fun colorize_colorize(imgMat: Long, grayMaskMat: Long, dL: Double, a: Double, b: Double) {
        val img = Borrowed(imgMat)
        val lab = Mat()
        // float RGB in 0..1 gives L in 0..100 and a, b unscaled
        img.convertTo(lab, CvType.CV_32F, 1.0 / 255)
        Imgproc.cvtColor(lab, lab, Imgproc.COLOR_RGB2Lab)
        val channels = ArrayList<Mat>()
        Core.split(lab, channels)
        Core.add(channels[0], Scalar(dL), channels[0])
        channels[1].setTo(Scalar(a))
        channels[2].setTo(Scalar(b))
        Core.merge(channels, lab)
        Imgproc.cvtColor(lab, lab, Imgproc.COLOR_Lab2RGB)
        lab.convertTo(lab, CvType.CV_8U, 255.0)
        lab.copyTo(img, Borrowed(grayMaskMat))
        channels.forEach { it.release() }
        lab.release()
    }

    /**
     * The caller's Mat under its address: the caller deletes it, so this one never does.
     */
    private class Borrowed(address: Long) : Mat(address) {
        @Suppress("DEPRECATION")
        override fun finalize() {}
    }
}
