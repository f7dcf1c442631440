/*
 * Converts an Android Location to and from a compact JSON object with short keys, as a Gson type
 * adapter. write turns a null location into JSON null and otherwise writes five numbers. read
 * rebuilds the Location one field at a time, so any key that is absent keeps Location's default.
 */
package app.project.sync

import android.location.Location
import android.os.Build
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class LocationAdapter : TypeAdapter<Location>() {
    override fun write(writer: JsonWriter, location: Location?) {
        if (location == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("lat").value(location.latitude)
            writer.name("lon").value(location.longitude)
            writer.name("alt").value(location.altitude)
            writer.name("ha").value(location.accuracy)
            // Vertical accuracy needs API 26; older devices write the horizontal accuracy under
            // "va" so the key is still present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                writer.name("va").value(location.verticalAccuracyMeters)
            } else {
                writer.name("va").value(location.accuracy)
            }
            writer.endObject()
        }
    }

    override fun read(reader: JsonReader): Location {
        // The provider name is empty because the JSON carries no provider.
        val location = Location("")
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "lat" -> location.latitude = reader.nextDouble()
                "lon" -> location.longitude = reader.nextDouble()
                "alt" -> location.altitude = reader.nextDouble()
                "ha" -> location.accuracy = reader.nextDouble().toFloat()
                "va" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    location.verticalAccuracyMeters = reader.nextDouble().toFloat()
                } else {
                    // Below API 26 the value is still consumed so the reader moves on to the next
                    // name.
                    reader.nextDouble()
                }
            }
        }
        reader.endObject()
        return location
    }

}
