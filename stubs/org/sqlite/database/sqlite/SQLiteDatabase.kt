// Stand-in for the SQLite Android bindings' SQLiteDatabase (org.sqlite.database with its native
// sqliteX, not served): hands on to sqlite-jdbc (org.xerial, with FTS5) and returns each result as
// an android.database.Cursor. Only the members the deck code calls.
package org.sqlite.database.sqlite

import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteQueryBuilder
import java.sql.Connection
import org.sqlite.Function
import org.sqlite.SQLiteConfig
import org.sqlite.database.DefaultDatabaseErrorHandler

class SQLiteDatabase private constructor(private val connection: Connection) {

    /** Builds the SELECT as Android's SQLiteDatabase.query does; the arguments bind as strings. */
    fun query(table: String, columns: Array<String>?, selection: String?, selectionArgs: Array<String>?,
              groupBy: String?, having: String?, orderBy: String?, limit: String? = null): Cursor =
            rawQuery(SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy,
                    having, orderBy, limit), selectionArgs)

    @Synchronized
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor =
            connection.prepareStatement(sql).use { statement ->
                selectionArgs?.forEachIndexed { i, arg -> statement.setString(i + 1, arg) }
                // Every row is read into a MatrixCursor before this returns. Android's
                // SQLiteCursor instead fills a CursorWindow as the cursor moves.
                statement.executeQuery().use { rows ->
                    val names = Array(rows.metaData.columnCount) { rows.metaData.getColumnLabel(it + 1) }
                    MatrixCursor(names).apply {
                        while (rows.next()) addRow(Array<Any?>(names.size) { rows.getObject(it + 1) })
                    }
                }
            }

    /**
     * Adds a numeric SQL function to this database: the deck's own SQLite build had `ciede2000`
     * compiled in, here the app hands in its body (it gets the arguments as doubles).
     */
    fun addFunction(name: String, body: (DoubleArray) -> Double) {
        Function.create(connection, name, object : Function() {
            override fun xFunc() = result(body(DoubleArray(args()) { value_double(it) }))
        })
    }

    companion object {
        const val OPEN_READONLY = 1

        /** The code passes no cursor factory; the handler has nothing to do on a read-only file. */
        fun openDatabase(path: String, factory: Any?, flags: Int,
                         errorHandler: DefaultDatabaseErrorHandler?): SQLiteDatabase =
                SQLiteDatabase(SQLiteConfig().apply { setReadOnly(flags and OPEN_READONLY != 0) }
                        .createConnection("jdbc:sqlite:$path"))
    }
}
