package app.devices

import app.auth.AppConfiguration
import app.auth.DateTypeAdapter
import app.auth.InstallStat
import app.color.Illuminant
import app.color.LabColor
import app.color.ObservationSource
import app.color.contrast.ColorMatch
import com.google.firebase.auth.FirebaseUser
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Every field is set once in init; missing parts of the match become null or an empty string.
 */
class ScanStat(

    match: ColorMatch,
    user: FirebaseUser?,
    saved: Boolean

) {

    /**
     * The Lab value as observed by the device, transformed if necessary to be in the Lab space
     * adapted to the D50 illuminant.
     */
    @SerializedName("observation")
    @Expose
    val observation: LabColor?

    /**
     * The Lab value of the ambient light, adapted to the D50 Illuminant.
     */
    @SerializedName("ambient")
    @Expose
    val ambient: LabColor?

    /**
     * The Lab value of the matched color, adapted to the D50 illuminant.
     */
    @SerializedName("match")
    @Expose
    val match: LabColor?

    /**
     * The source of the observation.
     */
    @SerializedName("source")
    @Expose
    val source: ObservationSource?

    /**
     * The bundle identifier for this application.
     */
    @SerializedName("bundle")
    @Expose
    val bundle: String

    /**
     * The color code of the matched color.
     */
    @SerializedName("code")
    @Expose
    val code: String

    /**
     * The Delta-E between the observation and the match.
     */
    @SerializedName("deltae")
    @Expose
    val deltae: Double?

    /**
     * The serial number of the device that was used to create the match.
     */
    @SerializedName("serialNumber")
    @Expose
    val serialNumber: String

    /**
     * Indicates whether the color has been saved permanently.
     */
    @SerializedName("saved")
    @Expose
    val saved: Boolean

    /**
     * The time stamp of the installation of the creator of this object.
     */
    @SerializedName("itime")
    @Expose
    val itime: Long

    /**
     * The name of the collection containing the perfect color match.
     */
    @SerializedName("collection")
    @Expose
    val collection: String

    /**
     * The code of the collection containing the perfect color match.
     */
    @SerializedName("collectionCode")
    @Expose
    val collectionCode: String

    init {
        // Prefers a Lab value the observation already holds for D50; otherwise converts its stored
        // Lab to D50.
        var obs = match.observation?.findLab(Illuminant.D50_2)
        if (obs == null)
            obs = match.observation?.lab?.withIlluminant(Illuminant.D50_2)
        observation = obs
        // Ambient is copied as stored, with no D50 conversion here.
        ambient = match.observation?.ambientLab

        val colorMatch = match.color
        // A match without a color leaves match null and code empty.
        this.match = colorMatch?.lab?.withIlluminant(Illuminant.D50_2)
        source = match.observation?.source

        bundle = AppConfiguration.instance.sourceBundle

        code = colorMatch?.code ?: ""
        deltae = match.deltaE
        // A missing serial becomes an empty string, never null.
        serialNumber = match.observation?.serial ?: ""

        this.saved = saved

        itime = InstallStat.installTime

        // A color in no known collection sends both collection fields as empty strings.
        val c = colorMatch?.findCollection()
        collection = c?.name ?: ""
        collectionCode = c?.code ?: ""

    }

    companion object {

        /**
         * Use this GSON instance to serialize this class.
         */
        val gson: Gson = GsonBuilder().apply {
            // Adapters below cover the Date, ObservationSource and Illuminant values reachable
            // from the fields.
            excludeFieldsWithoutExposeAnnotation()
            registerTypeAdapter(Date::class.java, DateTypeAdapter())
            registerTypeAdapter(ObservationSource::class.java, ObservationSource.ObservationSourceJsonAdapter())
            registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
        }.create()

    }

}
