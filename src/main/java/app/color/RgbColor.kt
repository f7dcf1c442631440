package app.color

import org.ejml.simple.SimpleMatrix
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * OOP representation of a RGB color
 */
class RgbColor(val r : Double, val g : Double, val b : Double) : ColorProvider {

    companion object    {

        /**
         * Generates a random color
         */
        fun random() : RgbColor = RgbColor(Math.random(), Math.random(), Math.random())

        /**
         * The colour of a project with no colours yet: a light grey
         */
        fun defaultColor() : RgbColor = RgbColor(0.85, 0.85, 0.85)

        /**
         * matrix to convert from rgb to xyz
         */
        private val rgbToXyz = SimpleMatrix(arrayOf(
                doubleArrayOf(0.4124564, 0.3575761, 0.1804375),
                doubleArrayOf(0.2126729, 0.7151522, 0.0721750),
                doubleArrayOf(0.0193339, 0.1191920, 0.9503041)))
    }

    /**
     * to lab goes through xyz
     */
    override fun toLab() : LabColor = SimpleMatrix(3, 1, true, *doubleArrayOf(
            if(r <= 0.04045) r / 12.92 else ((r + 0.055) / 1.055).pow(2.4),
            if(g <= 0.04045) g / 12.92 else ((g + 0.055) / 1.055).pow(2.4),
            if(b <= 0.04045) b / 12.92 else ((b + 0.055) / 1.055).pow(2.4)))
            .run {
                // Linear sRGB to XYZ, tagged D65 below so the Lab step uses the matching white
                // point.
                val result = rgbToXyz.mult(this)
                XyzColor(result.get(0, 0), result.get(1, 0), result.get(2, 0), Illuminant.D65_2)
            }
            .toLab()

    /**
     * saturates values in rgb to 0 - 255 and converts into hex argb
     */
    fun toArgb() : Int =
            0xFF.shl(24) or
                    (min(255, max(0, (r * 255).toInt())) and 0xFF).shl(16) or
                    (min(255, max(0, (g * 255).toInt())) and 0xFF).shl(8) or
                    (min(255, max(0, (b * 255).toInt())) and 0xFF)

}
