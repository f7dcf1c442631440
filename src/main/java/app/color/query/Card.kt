/*
 * Represents one colour card from the deck database and builds such cards from query rows. The
 * companion posts text searches and colour matches to DeckDatabase's handler thread and returns
 * promises that the posted tasks are given to settle. Colour matching groups the chosen
 * collections by the first variant whose illuminant appears in the observation, starts one match
 * per group, and merges the results with jdeferred's when. filterNearby then trims results that
 * lie too far above the best deltaE, unless what remains is still poor on average.
 */
package app.color.query

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import app.color.Illuminant
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.color.contrast.ColorMatch
import app.impression.Prefs
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred.android.AndroidDeferredObject

class Card(val id: Int,
           @Expose @SerializedName("coll") val collection: String?,
           @Expose @SerializedName("code") val code: String,
           @Expose @SerializedName("name") val name: String,
           @Expose @SerializedName("page") val page: Int,
           @Expose @SerializedName("lab") val lab: LabColor) : Parcelable {

    fun findCollection(): Collection? {
        return Collection.findByCode(collection)
    }

    /*************************************** PARCELABLE ****************************************/

    override fun describeContents() = 0

    /**
     * Parcel values are positional, so the reader behind CREATOR must read id, collection, code,
     * name, page and lab in exactly this order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(collection)
        dest.writeString(code)
        dest.writeString(name)
        dest.writeInt(page)
        dest.writeParcelable(lab, flags)
    }

    /*************************************** STATICS ****************************************/

    companion object {

        /**
         * Three Lab column sets, suffixed 1 to 3, are listed so that fromCursor can choose one by
         * variant rank or by which set is filled.
         */
        val columns = arrayOf("id", "collection", "code", "name",
                "page", "l1", "a1", "b1", "l2", "a2", "b2", "l3", "a3", "b3")

        @JvmField val CREATOR = CardCreator()

        /**
         * The row's collection column is an integer id, turned into a code through
         * Collection.findById; an id with no match leaves the card's collection null.
         */
        fun fromCursor(c: Cursor, variant: Variant? = null): Card {
            val id = c.getInt(c.getColumnIndexOrThrow("id"))
            val collectionId = c.getInt(c.getColumnIndexOrThrow("collection"))
            val code = c.getString(c.getColumnIndexOrThrow("code"))
            val name = c.getString(c.getColumnIndexOrThrow("name"))
            val page = c.getInt(c.getColumnIndexOrThrow("page"))
            val labColor: LabColor

            // A match query reads the set of the variant it compared against; otherwise the first
            // filled set of Lab columns wins; the third set is measured under D65.
            labColor = if (variant != null) {
                // With rank 2, for example, columns l2, a2 and b2 are read and tagged with the
                // variant's own illuminant rather than a fixed one.
                val rank = variant.getRank()
                LabColor(c.getDouble(c.getColumnIndex("l$rank")), c.getDouble(c.getColumnIndex("a$rank")),
                        c.getDouble(c.getColumnIndex("b$rank")), variant.getIlluminant())
            } else if (!c.isNull(c.getColumnIndex("l1"))) {
                LabColor(c.getDouble(c.getColumnIndex("l1")), c.getDouble(c.getColumnIndex("a1")),
                        c.getDouble(c.getColumnIndex("b1")), Illuminant.D50_2)
            } else if (!c.isNull(c.getColumnIndex("l2"))) {
                LabColor(c.getDouble(c.getColumnIndex("l2")), c.getDouble(c.getColumnIndex("a2")),
                        c.getDouble(c.getColumnIndex("b2")), Illuminant.D50_2)
            } else {
                // This branch is reached only when both l1 and l2 are null, and set 3 is read
                // without its own null check.
                LabColor(c.getDouble(c.getColumnIndex("l3")), c.getDouble(c.getColumnIndex("a3")),
                        c.getDouble(c.getColumnIndex("b3")), Illuminant.D65_10)
            }

            val collection = Collection.findById(collectionId)?.code
            return Card(id, collection, code, name, page, labColor)
        }

        /**
         * A query that is empty after trimming resolves at once with an empty list and posts no
         * task; otherwise ColorSearchTask receives the deferred on the database thread.
         */
        fun search(query: String, limit: Int, collectionIds: List<Int>?): Promise<List<Card>, Unit, Unit> {

            val term = query.trim()
            val deferred: Deferred<List<Card>, Unit, Unit> = AndroidDeferredObject()

            if (term.isEmpty()) {
                deferred.resolve(emptyList())
                return deferred
            }

            DeckDatabase.handler.post(ColorSearchTask(collectionIds, term, limit, deferred))

            return deferred
        }

        fun matchObservation(observation: Observation, limit: Int, deltaLimit: Double?,
                             collections: List<Collection>?): Promise<List<ColorMatch>, Unit, Unit> {
            // A null collection list means every collection.
            val coll = collections ?: Collection.all

            val illuminants = observation.colorList.map {
                it.illuminant
            }

            val groups = HashMap<Variant, List<Collection>>()

            // Each collection joins the group of its first variant that fits the observation.
            coll
                    .forEach { c ->
                        for (variant in c.variants) {
                            // Example: for an observation holding only D65_10 colours, a
                            // collection whose variants are under D50 then D65 joins the group of
                            // its D65 variant.
                            if (illuminants.contains(variant.getIlluminant())) {
                                groups[variant] = groups[variant].orEmpty().plus(c)
                                break
                            }
                        }
                    }

            // When no collection has a variant under any observed illuminant, the result is an
            // empty list and the database is never queried.
            if (groups.isEmpty()) {
                val deferred: Deferred<List<ColorMatch>, Unit, Unit> = AndroidDeferredObject()
                deferred.resolve(emptyList())
                return deferred
            }

            val requests = groups.map { (key, value) ->
                matchObservationForVariant(observation, limit, deltaLimit, value, key, false)
            }

            // when waits for every per-variant promise, and MatchListMapper, given the
            // observation, combines their lists; failure and progress values are mapped to Unit.
            return AndroidDeferredManager().`when`(*requests.toTypedArray()).then(MatchListMapper(observation), ReturnUnitMapper, ReturnUnitTransform)
        }

        /**
         * The only caller shown passes groupByCollection as false.
         */
        private fun matchObservationForVariant(observation: Observation, limit: Int, deltaLimit: Double?,
                                               collections: List<Collection>,
                                               variant: Variant, groupByCollection: Boolean): Promise<List<ColorMatch>, Unit, Unit> {
            val promise: Deferred<List<ColorMatch>, Unit, Unit> = AndroidDeferredObject()
            DeckDatabase.handler.post(ColorMatchTask(observation, variant, promise, collections, groupByCollection, deltaLimit, limit))
            return promise
        }

        @Suppress("SqlResolve")
        fun buildMatchQuery(query: String): String {
            // Example: "red-blue" splits on non-word characters into red and blue, giving "red"*
            // "blue"*, a quoted prefix term for each word; a query with no separator becomes a
            // single term.
            val terms = if ("\\W".toRegex().containsMatchIn(query)) query.split("\\W".toRegex()) else listOf(query)
            return terms
                    .map { "\"${it.split("\"").joinToString("\"\"")}\"*" }
                    .joinToString(" ")
        }

        fun filterNearby(results: List<ColorMatch>, observation: ObservationSource): List<ColorMatch> {

            val factor = observation.correctionFactor

            // A correction factor of zero or less switches the filtering off.
            if (factor <= 0.0) {
                return results
            }

            val filtered = ArrayList<ColorMatch>()

            var averageDelta = 0.0
            var min: Double? = null
            results.forEach {
                // Every result must carry deltaE; a null throws here.
                val delta = it.deltaE!!
                // min is the smallest deltaE kept so far, so order matters; with factor 2 and
                // deltas 1.0, 2.5, 3.5, the value 3.5 exceeds 1.0 + 2 and is dropped.
                if (min != null && delta > min!! + factor) {
                    return@forEach
                }
                filtered.add(it)

                if (min == null || delta < min!!) {
                    min = delta
                }
                averageDelta += delta
            }

            // For an empty result list this is 0/0, which gives NaN; the comparison below is
            // false, so the empty filtered list is returned.
            averageDelta /= filtered.size

            // When even the kept results average at or above the green indicator threshold, for
            // example (1.0 + 2.5) / 2 = 1.75, the full unfiltered list is returned.
            if (averageDelta >= Prefs.instance.displayConfig.deltaIndicatorGreen) {
                return results
            }

            return filtered
        }
    }
}
