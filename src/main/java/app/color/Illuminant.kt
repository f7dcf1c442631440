/*
 * Enumerates the reference illuminants a color can be tagged with. Each has a numeric code, used
 * for both JSON and Parcel storage, and a white point in XYZ. Reading back maps the code through
 * fromCode and falls back to D50_2 whenever the code is unknown.
 */
package app.color

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

enum class Illuminant(val code: Int): Parcelable {
    D50_2(1),
    D55_2(2),
    D65_2(3),
    D75_2(4),
    A(5),
    F11(6),
    D65_10(8);

    class IlluminantJsonAdapter : TypeAdapter<Illuminant>() {
        override fun write(out: JsonWriter, value: Illuminant?) {
            when(value) {
                null -> out.nullValue()
                else -> out.value( value.code )
            }
        }

        /**
         * Any non-number token, JSON null included, is skipped and read as D50_2; an unmatched
         * number such as 7 also gives D50_2.
         */
        override fun read(reader: JsonReader): Illuminant =
            when(reader.peek()) {
                JsonToken.NUMBER -> {
                    Illuminant.fromCode(reader.nextInt()) ?: Illuminant.D50_2
                }
                else -> {
                    reader.skipValue()
                    Illuminant.D50_2
                }
            }
    }

    /**
     * Each white point has Y normalised to 1.0 and carries its own illuminant, so LabColor.toXyz
     * scales by it directly.
     */
    val whitePoint: XyzColor
        get() = when (this) {
            D50_2 -> XyzColor(x = 0.96422, y = 1.00000, z = 0.82521, illuminant = D50_2)
            D55_2 -> XyzColor(x = 0.95682, y = 1.00000, z = 0.92149, illuminant = D55_2)
            D65_2 -> XyzColor(x = 0.95047, y = 1.00000, z = 1.08883, illuminant = D65_2)
            D75_2 -> XyzColor(x = 0.94972, y = 1.00000, z = 1.22638, illuminant = D75_2)
            A -> XyzColor(x = 1.09850, y = 1.00000, z = 0.35585, illuminant = A)
            F11 -> XyzColor(x = 1.00962, y = 1.00000, z = 0.64350, illuminant = F11)
            D65_10 -> XyzColor(x = 0.94811, y = 1.00000, z = 1.07304, illuminant = D65_10)
        }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(code)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Illuminant> = IlluminantCreator()

        /**
         * Linear scan over values(); returns null when no entry has the code.
         */
        fun fromCode(code: Int): Illuminant? {
            for (illuminant in Illuminant.values()) {
                if (illuminant.code == code) return illuminant
            }
            return null
        }
    }
}
