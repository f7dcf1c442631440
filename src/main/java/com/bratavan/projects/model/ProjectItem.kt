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
import c.e.b.d.n
import c.e.c.J
import c.e.c.a.c_2
import c.e.c.d.b_2
import c.e.c.d.d_2
import c.e.c.p
import c.e.c.q
import c.e.c.t
import c.e.c.u
import c.e.c.v
import g.a.a.e_2
import g.a.r
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class ProjectItem(projectID: String, owner: String, detail: Typed) {
    companion object {
        private var dbKey = "project-item"
        val gson: p
        /**
         * SimpleDateFormat is not thread-safe, and this one instance is shared by every formatDate
         * call.
         */
        private val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val factory: ObservableList.Mapping<ProjectItem>

        init {
            val builder = q()
            // This gson uses Deserializer to parse ProjectItem, so a typed detail is restored when
            // whole items are read.
            builder.a(ProjectItem::class.java, Deserializer())
            builder.a(Date::class.java, DateTypeAdapter())
            builder.a(Location::class.java, LocationAdapter())
            builder.a(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
            builder.a(ProjectType::class.java, ProjectType.ProjectTypeAdapter())
            builder.a(ObservationSource::class.java, ObservationSource.ObservationSourceJsonAdapter())
            builder.b()
            gson = builder.a()

            // UTC makes the literal 'Z' suffix in the pattern true for every formatted date.
            iso8601Format.timeZone = TimeZone.getTimeZone("UTC")

            dbKey = "project-item"
            factory = ProjectItemSnapshotParser()
        }

        fun formatDate(date: Date): String = iso8601Format.format(date)

        // Items whose dborder starts with "<projectId>_"; '`' is the character right after '_'.
        fun queryByProjectId(projectId: String): n = FirebaseSync.instance.dbRef()
                .d(dbKey)
                .b("dborder")
                .c(projectId + "_")
                .a(projectId + "`")
    }

    var id = ""

    @c_2("project")
    @c.e.c.a.a_2
    var projectId = projectID

    @c_2("owner")
    @c.e.c.a.a_2
    var owner = owner

    @c_2("type")
    @c.e.c.a.a_2
    var type = ProjectType.UNKNOWN

    @c_2("time")
    @c.e.c.a.a_2
    var time = Date()

    @c_2("dborder")
    @c.e.c.a.a_2
    var dbOrder = ""

    @c_2("detail")
    @c.e.c.a.a_2
    var detail: Typed? = detail

    /**
     * The type always comes from the detail given at construction.
     */
    init {
        type = detail.type()
    }

    /**
     * Identity is the id alone, so two items not yet saved (both with an empty id) compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other !== null
                && other is ProjectItem
                && other.id == id
    }

    override fun hashCode(): Int = id.hashCode()

    /**
     * Each check fails the returned task instead of throwing, and the first failing check decides
     * the message.
     */
    fun save(): r<ProjectItem, Exception, Void> {
        val task = e_2<ProjectItem, Exception, Void>()
        if (projectId.isEmpty()) {
            task.b(Exception("empty project"))
            return task
        }
        if (owner.isEmpty()) {
            task.b(Exception("empty owner"))
            return task
        }
        if (type == ProjectType.UNKNOWN) {
            task.b(Exception("unknown type"))
            return task
        }
        if (detail == null) {
            task.b(Exception("empty detail"))
            return task
        }
        // Subtracting the item's time from a fixed constant reverses the order, so within one
        // project's prefix a later item gets a smaller dborder and sorts first.
        dbOrder = "$projectId" + "_" + formatDate(Date(2524604400 - time.time))
        val projectItemDatabase = FirebaseSync.instance.dbRef().d(dbKey)
        val dbRef = if (id.isEmpty()) projectItemDatabase.c() else projectItemDatabase.d(id)
        val data = FirebaseSync.toNative(gson.b(this))
        dbRef.a(data, c.e.b.d.q.a(dbRef.c_4, null), ProjectItemSaveListener(this, task))
        // The id is taken from the reference chosen above, so later saves and delete() use the
        // same entry.
        id = dbRef.b()!!
        return task
    }

    fun delete() {
        if (id.isEmpty()) {
            return
        }
        // Writing null removes the item from the database.
        val itemRef = FirebaseSync.instance.dbRef().d(dbKey).d(id)
        itemRef.a(null, c.e.b.d.q.a(itemRef.c_4, null), null)
    }

    private class Deserializer : u<ProjectItem> {
        /**
         * This instance leaves out the ProjectItem deserializer, so parsing the base fields here
         * does not recurse back into this class.
         */
        private val gson: p

        init {
            val builder = q()
            builder.b()
            builder.a(Date::class.java, DateTypeAdapter())
            builder.a(Location::class.java, LocationAdapter())
            builder.a(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
            builder.a(ProjectType::class.java, ProjectType.ProjectTypeAdapter())
            builder.a(ObservationSource::class.java, ObservationSource.ObservationSourceJsonAdapter())
            gson = builder.a()
        }

        /**
         * detail is declared as Typed, so the base parse cannot choose a concrete class. It is
         * parsed again according to the item's type, and other types keep the base result.
         */
        override fun a(json: v, typeOfT: Type, context: t): ProjectItem {
            val jsonObject = json.a()
            val detailElement = jsonObject.a("detail")
            val detailNode = jsonObject.a.b("detail")?.g
            val item = gson.a(json, ProjectItem::class.java)
            when (item.type) {
                ProjectType.COLOR -> item.detail = context.a(detailElement, ColorItem::class.java)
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

        class ProjectTypeAdapter : J<ProjectType>() {
            override fun a(out: d_2, value: ProjectType?) {
                if (value == null) {
                    out.g()
                    return
                }
                out.c(value.label)
            }

            /**
             * Any value that matches no label, including a non-string token, reads as UNKNOWN,
             * which save() then refuses.
             */
            override fun a(reader: b_2): ProjectType {
                if (reader.r() == c.e.c.d.c_2.STRING) {
                    val value = reader.p()
                    var type = UNKNOWN
                    for (t in values()) {
                        if (t.label == value) {
                            type = t
                            break
                        }
                    }
                    return type
                }
                reader.u()
                return UNKNOWN
            }
        }

    }
}
