/*
 * This reads every row of the Collection table, parses each one with Collection.parseCursor, and
 * returns them in cursor order; an empty table gives an empty list.
 */
package app.color.query

object CollectionLoader: Function0<List<Collection>> {
    override fun invoke(): List<Collection> {
        val db = DeckDatabase.database
        val cursor = db.query("Collection",Collection.columns,null,null,
                null,null,null)

        val collections = mutableListOf<Collection>()
        while (cursor.moveToNext()) collections.add(Collection.parseCursor(cursor))
        cursor.close()

        return collections
    }
}
