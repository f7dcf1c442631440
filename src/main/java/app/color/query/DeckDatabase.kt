/*
 * Owns a single background handler thread and a read-only SQLite deck database, both set up on
 * first access to the object. Card posts its search and match tasks to this handler, so database
 * work runs in order on that thread. Initialisation copies the bundled database file, opens it,
 * and registers the ciede2000 SQL function.
 */
package app.color.query

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import app.auth.App
import app.color.contrast.ColorMatch
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.sqlite.database.DefaultDatabaseErrorHandler
import org.sqlite.database.sqlite.SQLiteDatabase

object DeckDatabase {

    val handler: Handler

    val database: SQLiteDatabase

    init {
        val thread = HandlerThread("com.example.app.deck", Thread.MAX_PRIORITY)
        thread.start()
        // Tasks posted to this handler run one at a time on the new thread, off the caller's
        // thread.
        handler = Handler(thread.looper)

        val context: Application = App.requireApplication()
        val path = "${context.applicationInfo.dataDir}/deck.db"

        val out = File(path)

        // The bundled database is copied out of the assets before it is opened.
        val input: InputStream = context.assets.open("Custom/deck.db")
        input.use {
            // FileOutputStream truncates any existing file, so each initialisation replaces
            // deck.db with a fresh copy of the asset; the loop ends when read returns -1.
            FileOutputStream(out).use { output ->
                val buffer = ByteArray(4 * 1024)
                var read: Int
                do {
                    read = input.read(buffer)
                    if (read > 0) {
                        output.write(buffer, 0, read)
                    }
                } while (read > 0)
            }
        }
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, DefaultDatabaseErrorHandler())
        // The deck's SQL ranks colours with ciede2000(L, a, b, Lcol, acol, bcol), computed by the app
        database.addFunction("ciede2000") { v -> ColorMatch.ciede2000(v[0], v[1], v[2], v[3], v[4], v[5], 1.0, 1.0, 1.0) }
    }
}
