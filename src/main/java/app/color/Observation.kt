/*
 * Holds one color reading: its source device, Lab colors under one or more illuminants, ambient
 * color, serial, location, revision and timestamp. Consumers read lab, which prefers D65_2, then
 * D65_10, then the first color, then a default LabColor. colorList falls back from colors to
 * measuredLab. Parceling writes colorList rather than colors, so a reading with only measuredLab
 * comes back with colors holding that one color.
 */
package app.color

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

class Observation(
    @Expose @SerializedName("src") val source: ObservationSource,
    @Expose @SerializedName("color") @Suppress("MemberVisibilityCanBePrivate") private val colors: List<LabColor>?,
    @Expose @SerializedName("amb") var ambientLab: LabColor?,
    @Expose @SerializedName("ser") val serial: String?
) : Parcelable {
    constructor(source: Parcel) : this(
        source = source.readParcelable<ObservationSource>(ObservationSource::class.java.classLoader)!!,
        colors = source.readParcelableArray(LabColor::class.java.classLoader)!!.map { it as LabColor },
        ambientLab = source.readParcelable(LabColor::class.java.classLoader),
        serial = source.readString()
    ) {
        // Runs after the primary constructor and property initializers, so these assignments
        // overwrite the defaults; reads must follow the write order exactly.
        location = source.readParcelable(Location::class.java.classLoader)
        measuredLab = source.readParcelable(LabColor::class.java.classLoader)
        // writeValue and readValue carry the nullable Int, so null survives the parcel.
        revision = source.readValue(Int::class.java.classLoader) as Int?
        date.time = source.readLong()
    }

    @Expose @SerializedName("rev") @Suppress("unused") var revision: Int? = null
    @Expose @SerializedName("loc") var location: Location? = null
    @Expose @SerializedName("lab") var measuredLab: LabColor? = null
    @Expose @SerializedName("t") @Suppress("unused") val date: Date = Date()
    /**
     * Example: colors tagged D50_2 and D65_10 give the D65_10 entry; an empty list gives
     * LabColor() with zeros under D50_2.
     */
    val lab: LabColor
        get() = findLab(Illuminant.D65_2)
            ?: findLab(Illuminant.D65_10)
            ?: colorList.firstOrNull()
            ?: LabColor()

    val colorList: List<LabColor>
        get() = when {
            colors != null -> colors
            measuredLab != null -> listOf(measuredLab!!)
            else -> emptyList()
        }

    @Suppress("MemberVisibilityCanBePrivate")
    fun findLab(illuminant: Illuminant) =
        colorList.firstOrNull { it.illuminant == illuminant }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(source, flags)
        out.writeParcelableArray(colorList.toTypedArray(), flags)
        out.writeParcelable(ambientLab, flags)
        out.writeString(serial)
        out.writeParcelable(location, flags)
        out.writeParcelable(measuredLab, flags)
        out.writeValue(revision)
        out.writeLong(date.time)
    }

    @Suppress("unused")
    companion object CREATOR : Parcelable.Creator<Observation> {
        override fun createFromParcel(source: Parcel): Observation = Observation(source)
        override fun newArray(size: Int): Array<Observation?> = arrayOfNulls(size)
    }
}
