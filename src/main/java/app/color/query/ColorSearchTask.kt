/*
 * This runs a full-text search for colors. The query string is bound to an FTS MATCH over
 * FtsColor, the matching rowids come from a subquery ordered by rank, and they are joined to Color
 * by id. The results can be limited to given collection ids and are capped at limit. The resulting
 * Cards resolve the deferred.
 */
package app.color.query

import org.jdeferred.Deferred

class ColorSearchTask(val collectionIds: List<Int>?, val query: String, val limit: Int,
                      val deferred: Deferred<List<Card>,Unit,Unit>) : Runnable {

    override fun run() {
        // A null collectionIds adds no WHERE clause, so every collection is searched. Any ids
        // given are written into the SQL as integers instead of being bound.
        val collectionClause = collectionIds?.let{ "WHERE " +
                it.map { "c.collection = $it" }
                        .joinToString(" OR ")
        } ?: ""

        // Any throwable, such as a malformed MATCH expression, calls reject with Unit instead of
        // delivering colors.
        try {
            val cursor = DeckDatabase.database
                    .rawQuery(
                            "SELECT ${Card.columns.joinToString(",")}" +
                            " FROM Color c INNER JOIN (SELECT rowid FROM FtsColor WHERE FtsColor MATCH ? ORDER BY rank) fts ON (c.id = fts.rowid)" +
                            "$collectionClause LIMIT ?",arrayOf(query,limit.toString()))
            val colors = mutableListOf<Card>()
            try {
                while (cursor.moveToNext()) colors.add(Card.fromCursor(cursor))
            } finally {
                cursor.close()
            }
            deferred.resolve(colors)
        } catch (e: Throwable) {
            deferred.reject(Unit)
        }
    }
}
