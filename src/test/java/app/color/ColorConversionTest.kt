/*
 * Checks conversions between sRGB, CIE Lab and XYZ, Bradford chromatic adaptation between
 * illuminants, and the Gson adapters that write Illuminant and ObservationSource as integer codes.
 * Each test builds its values directly and compares them within a tolerance, so the tests share no
 * state and need no call order.
 */
package app.color

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test

class ColorConversionTest {

    /**
     * The components are compared in the order lightness, greenRed, blueYellow, so every expected
     * array is written as L, a, b. The default tolerance of 0.05 is wide enough for reference
     * values rounded to two decimals.
     */
    private fun assertLab(expected: DoubleArray, lab: LabColor, tolerance: Double = 0.05) {
        assertEquals(expected[0], lab.lightness, tolerance)
        assertEquals(expected[1], lab.greenRed, tolerance)
        assertEquals(expected[2], lab.blueYellow, tolerance)
    }

    @Test
    fun srgbToLabAndBack() {
        // toLab with no argument tags its result with D65_2, as the next line checks.
        val red = RgbColor(1.0, 0.0, 0.0).toLab()
        assertEquals(Illuminant.D65_2, red.illuminant)
        assertLab(doubleArrayOf(53.24, 80.09, 67.20), red)
        // White must come out as L 100 with a and b at 0, checked with the tighter tolerance of
        // 0.01.
        assertLab(doubleArrayOf(100.0, 0.0, 0.0), RgbColor(1.0, 1.0, 1.0).toLab(), 0.01)

        // These are the same values as above, given to four decimals, so the way back must land on
        // pure red within 1e-3.
        val back = LabColor(53.2408, 80.0925, 67.2032, Illuminant.D65_2).toColor()
        assertEquals(1.0, back.r, 1e-3)
        assertEquals(0.0, back.g, 1e-3)
        assertEquals(0.0, back.b, 1e-3)
        // 0.503 × 255 is about 128.3, which gives 0x80 in each channel whether it is rounded or
        // truncated. The alpha byte is FF.
        assertEquals(0xFF808080.toInt(), RgbColor(0.503, 0.503, 0.503).toArgb())
        // out of gamut values saturate
        assertEquals(0xFFFF0000.toInt(), RgbColor(1.2, -0.3, 0.0).toArgb())
    }

    @Test
    fun labToXyzTakesTheLinearBranchForDarkColours() {
        // At L 50, fy = 66 / 116 ≈ 0.569, and its cube, 0.184187, is above the cutoff, so the cube
        // branch applies. With a = 0, fx equals fy, so X is that value scaled by the D50 white X
        // of 0.96422.
        val mid = LabColor(50.0, 0.0, 0.0, Illuminant.D50_2).toXyz()
        assertEquals(0.184187, mid.y, 1e-5)
        assertEquals(0.96422 * 0.184187, mid.x, 1e-5)
        assertEquals(Illuminant.D50_2, mid.illuminant)

        // L 4 is below the cutoff of about 8 (903.3 × 0.008856), so Y comes from the linear branch
        // as L / 903.3. Converting back must undo that branch as well.
        val dark = LabColor(4.0, 0.0, 0.0, Illuminant.D65_2).toXyz()
        assertEquals(4.0 / 903.3, dark.y, 1e-9)
        assertLab(doubleArrayOf(4.0, 0.0, 0.0), dark.toLab(), 1e-6)
    }

    @Test
    fun bradfordAdaptationBetweenIlluminants() {
        // Adapting the D65 white point must give the D50 white point, so the Bradford matrices and
        // both white points must agree to 1e-4.
        val white = Illuminant.D65_2.whitePoint.adaptTo(Illuminant.D50_2)
        assertEquals(0.96422, white.x, 1e-4)
        assertEquals(1.0, white.y, 1e-4)
        assertEquals(0.82521, white.z, 1e-4)

        // sRGB red seen under D50 (Bradford), as in the usual sRGB D50 tables
        val red = LabColor(53.2408, 80.0925, 67.2032, Illuminant.D65_2)
        // withIlluminant re-expresses the colour under D50 and changes its tag. The expected
        // values are sRGB red under D50, checked to 0.1.
        val adapted = red.withIlluminant(Illuminant.D50_2)
        assertEquals(Illuminant.D50_2, adapted.illuminant)
        assertLab(doubleArrayOf(54.29, 80.80, 69.89), adapted, 0.1)
        // Adapting back to D65 must restore the input to 1e-6, so the two directions invert each
        // other.
        assertLab(doubleArrayOf(53.2408, 80.0925, 67.2032), adapted.withIlluminant(Illuminant.D65_2), 1e-6)
        // Asking for the illuminant the colour already has returns the same instance, not a new
        // object.
        assert(red.withIlluminant(Illuminant.D65_2) === red)
    }

    @Test
    fun gsonAdaptersUseTheIntegerCodes() {
        // Both adapters must be registered. LabColor has no adapter of its own, and its illuminant
        // field is read through the Illuminant adapter.
        val gson = GsonBuilder()
            .registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
            .registerTypeAdapter(ObservationSource::class.java, ObservationSource.ObservationSourceJsonAdapter())
            .create()

        // Enums are written as bare integers, not as names.
        assertEquals("8", gson.toJson(Illuminant.D65_10))
        assertEquals("5", gson.toJson(ObservationSource.NixPro2))
        // The short keys l, a, b and i fill lightness, greenRed, blueYellow and illuminant. Code 4
        // decodes to D75_2, and the integer -3 is read as a double.
        val lab = gson.fromJson("""{"l":50.5,"a":-3,"b":7,"i":4}""", LabColor::class.java)
        assertEquals(Illuminant.D75_2, lab.illuminant)
        assertEquals(-3.0, lab.greenRed, 0.0)

        // 7 is unused: unknown codes and other tokens fall back, and the reader stays in step
        val codes = gson.fromJson("[7, \"D65\", 8]", Array<Illuminant>::class.java)
        // The unknown code 7 and the string "D65" both fall back to D50_2, yet 8 still decodes.
        // That shows every token is consumed. ObservationSource falls back to Manual even for an
        // object token.
        assertEquals(listOf(Illuminant.D50_2, Illuminant.D50_2, Illuminant.D65_10), codes.toList())
        val sources = gson.fromJson("[99, {\"x\":1}, 2]", Array<ObservationSource>::class.java)
        assertEquals(listOf(ObservationSource.Manual, ObservationSource.Manual, ObservationSource.Demo), sources.toList())
    }
}
