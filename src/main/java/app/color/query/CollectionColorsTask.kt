/*
 * When run, this queries every Color row whose collection column equals the given collection's id,
 * builds a Card from each row in cursor order, and resolves the deferred with that list.
 */
package app.color.query

import org.jdeferred.Deferred

class CollectionColorsTask(val collection: Collection,
                           val deferred: Deferred<List<Card>,Unit,Unit>) : Runnable {

    override fun run() {
        val db = DeckDatabase.database

        val cursor = db.query("Color", Card.columns, "collection=?",
                arrayOf(collection.id.toString()),null,null,null)

        val colors = mutableListOf<Card>()
        while (cursor.moveToNext()) {
            colors.add(Card.fromCursor(cursor))
        }
        cursor.close()
        deferred.resolve(colors)
    }

}
