package app.color.query

import android.app.Application
import android.os.Handler
import android.os.HandlerThread
import app.auth.App
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.sqlite.database.DefaultDatabaseErrorHandler
import org.sqlite.database.sqlite.SQLiteDatabase

object DeckDatabase {

    val handler: Handler

    val database: SQLiteDatabase

    init {
        System.loadLibrary("sqliteX")
        val thread = HandlerThread("com.example.app.deck", Thread.MAX_PRIORITY)
        thread.start()
        // Every search and match task is posted to this single thread, so queries run one at a
        // time off the main thread.
        handler = Handler(thread.looper)

        val context: Application = App.requireApplication()
        val path = "${context.applicationInfo.dataDir}/deck.db"

        val out = File(path)

        // The bundled database is copied out of the assets before it is opened.
        val input: InputStream = context.assets.open("Custom/deck.db")
        // FileOutputStream truncates, so each time this object initializes, the asset replaces any
        // earlier copy.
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
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, DefaultDatabaseErrorHandler())
    }
}
