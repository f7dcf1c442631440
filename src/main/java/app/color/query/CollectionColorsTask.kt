package app.color.query

import g.a.a.e_2

class CollectionColorsTask(val collection: Collection,
                           val deferred: e_2<List<Color>,Unit,Unit>) : Runnable {

    override fun run() {
        val db = DeckDatabase.database

        // The collection id is bound as a string argument, so only colors whose collection column
        // equals it are read.
        val cursor = db.query("Color", Color.columns, "collection=?",
                arrayOf(collection.id.toString()),null,null,null)

        val colors = mutableListOf<Color>()
        while (cursor.moveToNext()) {
            colors.add(Color.fromCursor(cursor))
        }
        cursor.close()
        deferred.c(colors)
    }

}
