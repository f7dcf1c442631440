// Stand-in for the SQLite Android bindings' error handler (org.sqlite.database, not served): the
// deck code only constructs one for SQLiteDatabase.openDatabase, which opens its file read-only.
package org.sqlite.database

/**
 * This class has no onCorruption. The bindings' handler, like Android's, deletes the corrupt
 * database file there.
 */
class DefaultDatabaseErrorHandler
