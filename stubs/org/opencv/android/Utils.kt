// Stand-in for OpenCV's org.opencv.android.Utils (Bitmap <-> Mat): the copy in the OpenCV jar binds
// natives that only OpenCV's Android builds hold. This one copies the pixels through the Bitmap's
// colour calls (getPixels/setPixels: ARGB ints, whatever the Bitmap's memory order) and OpenCV's
// Java API; like OpenCV's, it writes into the bitmap it is given, read-only or not (setPixels on a
// mutable copy, whose memory copyPixelsFromBuffer takes). Only the members the app calls. The
// OpenCV jar still holds its own class under this name: target/classes, where this one is
// compiled, comes before every dependency on Maven's class paths, and kotlinc takes a source over
// a library class.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import java.nio.ByteBuffer

object Utils {

    /**
     * Makes mat a CV_8UC4 RGBA copy of the bitmap's pixels, premultiplied as the bitmap holds them.
     */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        // Any Bitmap config is read here. OpenCV's version asserts that the bitmap is ARGB_8888 or
        // RGB_565.
        val colors = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(colors.size * 4)
        for ((i, c) in colors.withIndex()) {
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2mRGBA)
    }

    /**
     * Writes a CV_8UC1, CV_8UC3 (RGB) or CV_8UC4 (RGBA, premultiplied unless premultiplyAlpha)
     * mat of the bitmap's size into the bitmap, read-only or not.
     */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap, premultiplyAlpha: Boolean) {
        val rgba = Mat()
        // Only the channel count picks the conversion here. OpenCV's version first asserts that
        // the type is CV_8UC1, CV_8UC3 or CV_8UC4.
        when (mat.channels()) {
            1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
            // setPixels premultiplies the colours it is given
            else -> if (premultiplyAlpha) mat.copyTo(rgba) else Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_mRGBA2RGBA)
        }
        // The buffer sizes come from the bitmap alone. OpenCV's version asserts that the mat's
        // rows and columns match the bitmap's height and width.
        val bytes = ByteArray(bitmap.width * bitmap.height * 4)
        rgba.get(0, 0, bytes)
        rgba.release()
        val colors = IntArray(bitmap.width * bitmap.height) {
            val byteAt = { k: Int -> bytes[it * 4 + k].toInt() and 0xff }
            (byteAt(3) shl 24) or (byteAt(0) shl 16) or (byteAt(1) shl 8) or byteAt(2)
        }
        // setPixels refuses a read-only bitmap under native graphics, copyPixelsFromBuffer doesn't.
        // The buffer holds the pixels as the bitmap's memory does, which differs between
        // Robolectric's graphics modes (native: BGRA bytes, premultiplied; legacy: ARGB ints, not
        // premultiplied): a mutable copy takes the colours and gives back its memory
        val copy = bitmap.copy(bitmap.config!!, true)
        copy.setPixels(colors, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val buffer = ByteBuffer.allocate(copy.byteCount)
        copy.copyPixelsToBuffer(buffer)
        copy.recycle()
        buffer.rewind()
        bitmap.copyPixelsFromBuffer(buffer)
    }
}
