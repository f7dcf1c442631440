/*
 * Gson adapter that writes a Date as whole seconds since the epoch and reads such a number back.
 */
package app.auth

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.Date

class DateTypeAdapter : TypeAdapter<Date>() {

    override fun write(out: JsonWriter, value: Date?) {
        if (value == null) {
            out.nullValue()
        } else {
            // Integer division drops the milliseconds, so 1999 ms is written as 1.
            out.value(value.time / 1000)
        }
    }

    override fun read(reader: JsonReader): Date {
        return Date(reader.nextLong() * 1000)
    }
}
