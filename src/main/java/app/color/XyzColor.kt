/*
 * Converts CIE XYZ colors to Lab and to sRGB, and moves them between white points with a Bradford
 * adaptation. toLab works in the illuminant the color already carries and passes it on to the
 * LabColor. toRgb first adapts to D65, then multiplies by xyzToRgb, then applies companding to
 * each channel.
 */
package app.color

import org.ejml.dense.row.CommonOps_DDRM
import org.ejml.simple.SimpleMatrix
import kotlin.math.pow

/**
 * CIE XYZ color
 */
class XyzColor(val x : Double, val y : Double, var z : Double, val illuminant : Illuminant) : ColorProvider  {

    /**
     * Converts to lab color
     */
    override fun toLab() : LabColor {

        // Ratios to the white point. A color equal to the white point gives 1, 1, 1, so fx = fy =
        // fz = 1, giving L = 100 and a = b = 0.
        val xr = x / illuminant.whitePoint.x
        val yr = y / illuminant.whitePoint.y
        val zr = z / illuminant.whitePoint.z

        // Each channel picks its own branch: ratios at or below the threshold use the linear
        // segment, and larger ones use the cube root.
        val fx = if(xr <= 0.008856) (xr * 903.3 + 16.0) / 116.0 else xr.pow(1.0 / 3.0)
        val fy = if(yr <= 0.008856) (yr * 903.3 + 16.0) / 116.0 else yr.pow(1.0 / 3.0)
        val fz = if(zr <= 0.008856) (zr * 903.3 + 16.0) / 116.0 else zr.pow(1.0 / 3.0)

        return LabColor((116.0 * fy) - 16.0, 500.0 * (fx - fy), 200.0 * (fy - fz), illuminant)
    }

    /**
     * Converts to matrix
     */
    fun toMatrix() : SimpleMatrix = SimpleMatrix(3, 1, true, x, y, z)

    /**
     * Adapts to D65 and converts into rgb
     */
    fun toRgb() : RgbColor  = adaptTo(Illuminant.D65_2)
            .toMatrix()
            .run { xyzToRgb.mult(this) }
            .run {
                // Companding per channel. Results are not clamped, so out-of-gamut input can give
                // values below 0 or above 1; RgbColor.toArgb saturates these later.
                fun convert(d : Double) : Double = if(d <= 0.0031308) d * 12.92 else 1.055 * d.pow(1.0 / 2.4) - 0.055
                RgbColor(convert(get(0, 0)), convert(get(1, 0)), convert(get(2,0)))
            }

    /**
     * Adapts the white point of this value to the given white point.
     */
    fun adaptTo(newI : Illuminant) : XyzColor = if(newI === illuminant) this else   {
        // Illuminants are compared by reference, so an equal but distinct instance still takes the
        // matrix path. Both white points go into cone space, each cone response is scaled by
        // out/in, and the result is mapped back. The transition is inverse(bradford) · diag(scale)
        // · bradford, and equal white points give a scale of 1, 1, 1.
        val transition = if(illuminant === newI) SimpleMatrix.identity(3) else {
            val inWpCone = bradford.mult(illuminant.whitePoint.toMatrix())
            val outWpCone = bradford.mult(newI.whitePoint.toMatrix())
            val scaleVector = doubleArrayOf(
                    outWpCone[0, 0] / inWpCone[0, 0],
                    outWpCone[1, 0] / inWpCone[1, 0],
                    outWpCone[2, 0] / inWpCone[2, 0]
            )
            val scaleMatrix = SimpleMatrix.wrap(CommonOps_DDRM.diag(null, scaleVector.size, *scaleVector))
            bradford.invert().mult(scaleMatrix).mult(bradford)
        }
        // The result carries the new illuminant, so later toLab calls divide by its white point.
        transition
                .mult(toMatrix())
                .run { XyzColor(this[0, 0], this[1, 0], this[2, 0], newI) }
    }

    /**
     * xyzToRgb expects XYZ relative to D65, which is why toRgb adapts before multiplying.
     */
    companion object    {
        private val xyzToRgb =  SimpleMatrix(arrayOf(
                doubleArrayOf(3.2404542, -1.5371385, -0.4985314),
                doubleArrayOf(-0.9692660, 1.8760108, 0.0415560),
                doubleArrayOf(0.0556434, -0.2040259, 1.0572252)))

        /**
         * Bradford matrix used for the chromatic adaptation between white points.
         */
        private val bradford = SimpleMatrix(arrayOf(
                doubleArrayOf(0.8951, 0.2664, -0.1614),
                doubleArrayOf(-0.7502, 1.7135, 0.0367),
                doubleArrayOf(0.0389, -0.0685, 1.0296)))
    }

}
