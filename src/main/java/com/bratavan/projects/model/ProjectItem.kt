/*
 * Models one project entry stored under the "project-item" node of a Firebase database and
 * converts it to and from JSON with Gson. Saving checks the fields, builds a dborder key from the
 * project id and a time-derived date, writes the Gson tree through FirebaseSync and keeps the
 * database key as id. queryByProjectId reads items back by that same dborder prefix. Reading uses
 * a custom deserializer that parses the fixed fields first, then parses detail as the concrete
 * class for the item's type, which ProjectType maps to and from a string label.
 */
package com.bratavan.projects.model

import android.location.Location
import app.auth.DateTypeAdapter
import app.auth.FirebaseSync
import app.auth.ObservableList
import app.color.Illuminant
import app.color.ObservationSource
import app.project.sync.ColorItem
import app.project.sync.LocationAdapter
import app.project.sync.ProjectItemSaveListener
import app.project.sync.ProjectItemSnapshotParser
import app.project.sync.Typed
import com.google.firebase.database.Query
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class ProjectItem(projectID: String, owner: String, detail: Typed) {
    companion object {
        private var dbKey = "project-item"
        val gson: Gson
        private val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val factory: ObservableList.Mapping<ProjectItem>

        init {
            val builder = GsonBuilder()
            builder.registerTypeAdapter(ProjectItem::class.java, Deserializer())
            builder.registerTypeAdapter(Date::class.java, DateTypeAdapter())
            builder.registerTypeAdapter(Location::class.java, LocationAdapter())
            builder.registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
            builder.registerTypeAdapter(ProjectType::class.java, ProjectType.ProjectTypeAdapter())
            builder.registerTypeAdapter(ObservationSource::class.java, ObservationSource.ObservationSourceJsonAdapter())
            builder.excludeFieldsWithoutExposeAnnotation()
            gson = builder.create()

            // The date format is switched to UTC here, so formatDate output, and therefore
            // dborder, does not depend on the device time zone.
            iso8601Format.timeZone = TimeZone.getTimeZone("UTC")

            factory = ProjectItemSnapshotParser()
        }

        fun formatDate(date: Date): String = iso8601Format.format(date)

        // Items whose dborder starts with "<projectId>_"; '`' is the character right after '_'.
        fun queryByProjectId(projectId: String): Query = FirebaseSync.instance.configReference
                .child(dbKey)
                .orderByChild("dborder")
                .startAt(projectId + "_")
                .endAt(projectId + "`")
    }

    var id = ""

    @SerializedName("project")
    @Expose
    var projectId = projectID

    @SerializedName("owner")
    @Expose
    var owner = owner

    @SerializedName("type")
    @Expose
    var type = ProjectType.UNKNOWN

    @SerializedName("time")
    @Expose
    var time = Date()

    @SerializedName("dborder")
    @Expose
    var dbOrder = ""

    @SerializedName("detail")
    @Expose
    var detail: Typed? = detail

    /**
     * The type always comes from the detail passed in, replacing the UNKNOWN default; save rejects
     * an item whose type is still UNKNOWN.
     */
    init {
        type = detail.type()
    }

    /**
     * Identity is the database id alone, so two unsaved items, both with an empty id, compare
     * equal; hashCode uses the same id to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other !== null
                && other is ProjectItem
                && other.id == id
    }

    override fun hashCode(): Int = id.hashCode()

    /**
     * Checks run in order and the first failure returns an already-rejected promise without
     * touching the database; otherwise the promise is handed to ProjectItemSaveListener together
     * with the write.
     */
    fun save(): Promise<ProjectItem, Exception, Void> {
        val task = DeferredObject<ProjectItem, Exception, Void>()
        if (projectId.isEmpty()) {
            task.reject(Exception("empty project"))
            return task
        }
        if (owner.isEmpty()) {
            task.reject(Exception("empty owner"))
            return task
        }
        if (type == ProjectType.UNKNOWN) {
            task.reject(Exception("unknown type"))
            return task
        }
        if (detail == null) {
            task.reject(Exception("empty detail"))
            return task
        }
        // Subtracting the item's time from a fixed constant reverses the order: a later time gives
        // an earlier Date, and the projectId prefix with "_" is what queryByProjectId's range
        // matches.
        dbOrder = "$projectId" + "_" + formatDate(Date(2524604400 - time.time))
        val projectItemDatabase = FirebaseSync.instance.configReference.child(dbKey)
        // An empty id means a new item, so push() creates a fresh child key; a saved item
        // overwrites its existing child.
        val dbRef = if (id.isEmpty()) projectItemDatabase.push() else projectItemDatabase.child(id)
        val data = FirebaseSync.toNative(gson.toJsonTree(this))
        dbRef.setValue(data, ProjectItemSaveListener(this, task))
        // The id is set as soon as the write is issued, before it completes, so callers see the
        // key on return.
        id = dbRef.key!!
        return task
    }

    /**
     * Unsaved items are ignored, and no completion listener is passed, so a failed removal is not
     * reported; id is kept after deletion.
     */
    fun delete() {
        if (id.isEmpty()) {
            return
        }
        // Writing null removes the item from the database.
        val itemRef = FirebaseSync.instance.configReference.child(dbKey).child(id)
        itemRef.setValue(null, null)
    }

    private class Deserializer : JsonDeserializer<ProjectItem> {
        /**
         * A separate Gson without the ProjectItem deserializer, so the base parse below does not
         * call back into this class.
         */
        private val gson: Gson

        init {
            val builder = GsonBuilder()
            builder.excludeFieldsWithoutExposeAnnotation()
            builder.registerTypeAdapter(Date::class.java, DateTypeAdapter())
            builder.registerTypeAdapter(Location::class.java, LocationAdapter())
            builder.registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
            builder.registerTypeAdapter(ProjectType::class.java, ProjectType.ProjectTypeAdapter())
            builder.registerTypeAdapter(ObservationSource::class.java, ObservationSource.ObservationSourceJsonAdapter())
            gson = builder.create()
        }

        /**
         * detail is declared as Typed, so the base parse cannot choose a concrete class: it parses
         * the other fields, and detail is parsed according to the item's type; other types have
         * none.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ProjectItem {
            // Works on a copy so removing detail leaves the caller's JSON tree unchanged.
            val jsonObject = json.asJsonObject.deepCopy()
            val detailElement = jsonObject.remove("detail")
            // The stripped object leaves detail unset; type is read through ProjectTypeAdapter, so
            // an unrecognised label becomes UNKNOWN.
            val item = gson.fromJson(jsonObject, ProjectItem::class.java)
            when (item.type) {
                // The raw detail goes back through the outer context, so the adapters registered
                // on the shared gson apply to the ColorItem fields too.
                ProjectType.COLOR -> item.detail = context.deserialize(detailElement, ColorItem::class.java)
                else -> {
                }
            }
            return item
        }
    }

    enum class ProjectType(label: String?) {

        COLOR("color"),
        UNKNOWN("");

        val label: String?

        init {
            this.label = label
        }

        class ProjectTypeAdapter : TypeAdapter<ProjectType>() {
            override fun write(out: JsonWriter, value: ProjectType?) {
                if (value == null) {
                    out.nullValue()
                    return
                }
                // UNKNOWN is written as an empty string, its label.
                out.value(value.label)
            }

            /**
             * A string is matched against the labels, for example "color" gives COLOR; an
             * unmatched string, or any non-string token, which is skipped so the reader stays
             * aligned, gives UNKNOWN.
             */
            override fun read(reader: JsonReader): ProjectType {
                if (reader.peek() == JsonToken.STRING) {
                    val value = reader.nextString()
                    var type = UNKNOWN
                    for (t in values()) {
                        if (t.label == value) {
                            type = t
                            break
                        }
                    }
                    return type
                }
                reader.skipValue()
                return UNKNOWN
            }
        }

    }
}
