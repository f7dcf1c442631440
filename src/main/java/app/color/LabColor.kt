/*
 * Stores a CIE L*a*b* color with the illuminant it is relative to. It is serialised to JSON keys
 * l, a, b and i and parcelled in that same field order. Conversion goes Lab to XYZ to RGB, and
 * changing illuminant goes through XYZ adaptation.
 */
package app.color

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LabColor(
    @Expose @SerializedName("l") val lightness: Double = 0.0,
    @Expose @SerializedName("a") val greenRed: Double = 0.0,
    @Expose @SerializedName("b") var blueYellow: Double = 0.0,
    @Expose @SerializedName("i") val illuminant: Illuminant = Illuminant.D50_2
): ColorProvider, Parcelable {
    override fun toString(): String = "LAB($lightness,$greenRed,$blueYellow,$illuminant)"

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeDouble(lightness)
        out.writeDouble(greenRed)
        out.writeDouble(blueYellow)
        out.writeParcelable(illuminant, flags)
    }

    val lab: LabColor
        get() = this

    override fun toLab(): LabColor = this

    /**
     * Returns this when the illuminant already matches, otherwise adapts through XYZ and back.
     */
    @Suppress("unused")
    fun withIlluminant(illum: Illuminant): LabColor =
        when(illum) {
            illuminant -> this
            else -> toXyz().adaptTo(illum).toLab()
        }

    /**
     * Inverts the CIE Lab formulas, using the linear branch below the 0.008856 threshold, then
     * scales by the white point. Example: L=50, a=b=0 under D50_2 gives fy 0.569 and a cube of
     * 0.184, so XYZ is about (0.178, 0.184, 0.152).
     */
    fun toXyz(): XyzColor {
        val fy = (lightness + 16.0) / 116.0
        val fx = fy + greenRed / 500.0
        val fz = fy - blueYellow / 200.0
        val fx3 = fx * fx * fx
        val fz3 = fz * fz * fz
        val x = if (fx3 <= 0.008856) (fx * 116.0 - 16.0) / 903.3 else fx3
        val y = if (lightness <= (903.3 * 0.008856)) lightness / 903.3 else Math.pow((lightness + 16.0) / 116.0, 3.0)
        val z = if (fz3 <= 0.008856) (fz * 116.0 - 16.0) / 903.3 else fz3
        val wp = illuminant.whitePoint
        return XyzColor(x = x * wp.x, y = y * wp.y, z = z * wp.z, illuminant = illuminant)
    }

    fun toColor(): RgbColor = toXyz().toRgb()

    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<LabColor> {
        // Reads in writeToParcel's order; the !! throws if the parcel holds a null illuminant.
        override fun createFromParcel(source: Parcel): LabColor {
            val l = source.readDouble()
            val g = source.readDouble()
            val b = source.readDouble()

            return LabColor(
                lightness = l,
                greenRed = g,
                blueYellow = b,
                illuminant = source.readParcelable<Illuminant>(Illuminant::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<LabColor?> = arrayOfNulls(size)
    }
}
