/*
 * This finds the colors in the given collections that are nearest to an observation and resolves
 * the deferred with ColorMatch objects. The distance is CIEDE2000, computed in the SQL query from
 * the observation's Lab value under the variant's illuminant. If the observation has no Lab value
 * for that illuminant, the result is an empty list. With groupByCollection set, rows are grouped
 * per collection and ordered by each group's smallest distance.
 */
package app.color.query

import app.color.Observation
import app.color.contrast.ColorMatch
import org.jdeferred.Deferred

class ColorMatchTask(val observation: Observation, val variant: Variant,
                     val deferred: Deferred<List<ColorMatch>,Unit,Unit>,
                     val collections: List<Collection>, val groupByCollection: Boolean,
                     val maxDeltaE: Double?, val limit: Int): Runnable {

    override fun run() {
        val lab = observation.findLab(variant.getIlluminant())
        if (lab == null) deferred.resolve(emptyList())
        else {
            // The Lab components are inlined into the SQL and compared with the l, a and b columns
            // chosen by variant.getRank().
            val deltaEFunction = "ciede2000(${lab.lightness},${lab.greenRed},${lab.blueYellow},l${variant.getRank()},a${variant.getRank()},b${variant.getRank()})"
            val whereClauses = mutableListOf<String>()
            // There is one bound collection=? term per collection, ORed inside parentheses, so the
            // deltae condition added later applies to the whole group.
            whereClauses.add("(" + collections.map { "collection=?" }.joinToString(" OR ") + ")")

            val whereArgs = collections.map{ it.id.toString() }.toMutableList()
            val groupByClause = if (groupByCollection) "collection" else ""
            val orderByClause = if (groupByCollection) "min(deltae) ASC" else "deltae ASC"

            // deltae is the alias defined in the select list. The comparison is strict, so a
            // maxDeltaE of 2.0 excludes a match at exactly 2.0.
            if (maxDeltaE != null) whereClauses.add("deltae < $maxDeltaE")

            val select = Card.columns + "$deltaEFunction AS deltae"

            val database = DeckDatabase.database
            val cursor = database.query("Color", select,
                    whereClauses.joinToString(" AND "), whereArgs.toTypedArray(),
                    groupByClause,null,orderByClause,limit.toString())

            val colorMatches = mutableListOf<ColorMatch>()
            while(cursor.moveToNext()) {
                val color = Card.fromCursor(cursor, variant)
                val thisMatch = ColorMatch(observation, color)

                // skip a match whose color code equals the one added just before
                fun ColorMatch?.code() = this?.color?.code
                // Only the match added just before is compared, so equal codes separated by a
                // different code are both kept.
                val lastColor = if (colorMatches.isEmpty()) null else colorMatches[colorMatches.size-1]
                if(lastColor.code()!=thisMatch.color?.code) colorMatches.add(thisMatch)
            }
            cursor.close()

            deferred.resolve(colorMatches)
        }
    }
}
