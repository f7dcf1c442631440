/*
 * Describes a colour collection read from the deck database, with its code, name, brand and the
 * device variants it has colours for. The companion loads every collection once, lazily, and
 * answers lookups by code or id from that list in memory. parseCursor turns one row into a
 * Collection, and loadColors runs a CollectionColorsTask on the database handler's thread to get
 * the collection's cards asynchronously.
 */
package app.color.query

import android.database.Cursor
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredObject

class Collection(
        val id: Int,
        val code: String,
        val name: String,
        val brand: String,
        val variants: List<Variant>) {

    /**
     * The promise is never rejected here. Whether it settles at all depends on the task.
     */
    fun loadColors(): Promise<List<Card>,Unit,Unit> {
        val deferred = AndroidDeferredObject<List<Card>,Unit,Unit>()
        val task = CollectionColorsTask(this, deferred)

        // The query runs on the database handler's thread; deferred is handed to the task, which
        // calls resolve with the colors.
        DeckDatabase.handler.post(task)
        return deferred

    }

    companion object {
        /**
         * Names of the columns that parseCursor reads.
         */
        val columns = arrayOf("id","code","name","brand","variants")
        /**
         * Loaded once on first use; findByCode and findById then scan this list in memory.
         */
        val all: List<Collection> by lazy(CollectionLoader)

        // a null code returns early so the collections are not loaded for nothing
        fun findByCode(code: String?): Collection? = if (code == null) null else all.find { it.code == code }
        /**
         * A linear scan of the loaded list. The first match wins, and an unknown id gives null.
         */
        fun findById(id: Int): Collection? = all.find{ it.id == id }

        /** Opens the deck and loads the collections at start-up. */
        fun initialize() { all }

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException if the row lacks any of the five
         * columns.
         */
        fun parseCursor(cursor: Cursor): Collection {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
            val code = cursor.getString(cursor.getColumnIndexOrThrow("code"))
            val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val brand = cursor.getString(cursor.getColumnIndexOrThrow("brand"))
            val variantList = cursor.getString(cursor.getColumnIndexOrThrow("variants"))
            // Codes with no matching Variant are dropped, so variants can be shorter than the
            // stored comma-separated list.
            val variants = variantList.split(",")
                    .mapNotNull { Variant.fromCode(it) }

            return Collection(
                    id = id,
                    code = code,
                    name = name,
                    brand = brand,
                    variants = variants)
        }
    }

}
