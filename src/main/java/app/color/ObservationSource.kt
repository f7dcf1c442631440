/*
 * Enumerates where a reading came from: four sensor models, a demo and manual entry. Each has a
 * numeric code stored in JSON and parcels. Per-source properties give names, a correction factor,
 * calibration and Bluetooth needs and supported illuminants. localizedName, correctionFactor,
 * isCalibratable, requiresBluetooth and supportedIlluminants use when without else, so a new entry
 * must be handled in each. Unknown codes read from JSON fall back to Manual.
 */
package app.color

import android.os.Parcel
import android.os.Parcelable
import app.auth.AppConfiguration
import app.auth.R
import app.auth.Translation
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

enum class ObservationSource private constructor(
    @Suppress("MemberVisibilityCanBePrivate") val code: Int
) : Parcelable {
    NixPro(1),
    Demo(2),
    Manual(3),
    NixMini(4),
    NixPro2(5),
    NixMini2(6);

    class ObservationSourceJsonAdapter : TypeAdapter<ObservationSource>() {
        override fun write(out: JsonWriter, value: ObservationSource?) {
            when {
                value == null -> out.nullValue()
                else -> out.value(value.code)
            }
        }

        /**
         * Non-number tokens, null included, are skipped and read as Manual, as is an unmatched
         * code such as 9.
         */
        override fun read(reader: JsonReader): ObservationSource =
            when(reader.peek()) {
                JsonToken.NUMBER -> {
                    val code = reader.nextInt()
                    fromCode(code) ?: Manual
                }
                else -> {
                    reader.skipValue()
                    Manual
                }
            }
    }

    /**
     * Every source shares the same icon resource.
     */
    val iconRes: Int = R.drawable.device_icon_nix

    override fun describeContents(): Int = 0

    /**
     * Null for Demo and Manual, which have no device name here.
     */
    @Suppress("unused")
    val displayName: String?
        get() = when (this) {
            NixPro -> "Nix Pro"
            NixMini -> "Nix Mini"
            NixPro2 -> "Nix Pro 2"
            NixMini2 -> "Nix Mini 2"
            else -> null
        }

    /**
     * For the four sensors, a non-null extSensorName replaces the default translation id; Demo and
     * Manual always use their own ids.
     */
    val localizedName: String
        get() {
            val extSensorName = AppConfiguration.instance.extSensorName

            return when(this) {
                NixPro -> Translation.translate(
                    id = extSensorName ?: "Deck_ObservationSource_NixPro"
                )
                Demo -> Translation.translate(
                    id = "Deck_ObservationSource_Demo"
                )
                Manual -> Translation.translate(
                    id = "Deck_ObservationSource_Manual"
                )
                NixMini -> Translation.translate(
                    id = extSensorName ?: "Deck_ObservationSource_NixMini"
                )
                NixPro2 -> Translation.translate(
                    id = extSensorName ?: "Deck_ObservationSource_NixPro2"
                )
                NixMini2 -> Translation.translate(
                    id = extSensorName ?: "Deck_ObservationSource_NixMini2"
                )
            }
        }

    /**
     * Fixed per source; Manual alone gets 0.0.
     */
    val correctionFactor: Double
        get() = when (this) {
            NixPro, NixMini, Demo -> 0.7
            Manual -> 0.0
            NixPro2 -> 0.5
            NixMini2 -> 1.3
        }

    /**
     * Matches requiresBluetooth: true exactly for the four sensor models.
     */
    val isCalibratable: Boolean
        get() = when (this) {
            NixPro, NixMini, NixPro2, NixMini2 -> true
            Manual, Demo -> false
        }

    /**
     * The sensors are reached over Bluetooth; the simulator and manual entry need none.
     */
    fun requiresBluetooth(): Boolean = when (this) {
        NixPro, NixMini, NixPro2, NixMini2 -> true
        Manual, Demo -> false
    }

    /**
     * Manual supports none; NixMini2 supports only D65_10, while the other sensors include D50_2.
     */
    @Suppress("unused")
    val supportedIlluminants: List<Illuminant>
        get() = when (this) {
            NixPro -> listOf(Illuminant.D50_2)

            Demo -> listOf(
                Illuminant.D50_2,
                Illuminant.D65_10
            )

            Manual -> listOf()
            NixMini -> listOf(Illuminant.D50_2)
            NixPro2 -> listOf(
                Illuminant.D50_2,
                Illuminant.D65_10
            )
            NixMini2 -> listOf(Illuminant.D65_10)
        }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(code)
    }

    companion object {
        @JvmField @Suppress("unused")
        val CREATOR: Parcelable.Creator<ObservationSource> = ObservationSourceCreator()

        /**
         * Linear scan; returns null for an unmatched code, which the JSON adapter replaces with
         * Manual.
         */
        fun fromCode(code: Int): ObservationSource? {
            for (source in values()) {
                if (source.code == code) return source
            }
            return null
        }
    }
}
