/*
 * Models a color project stored under the "project" node of the Firebase config reference and
 * moves it to and from the database. The Gson instance writes only exposed fields, so key lives
 * only in memory. The snapshot parser sets it after a read, and push assigns it on the first save.
 * fetch resolves through ProjectValueListener, and push resolves through ProjectSaveListener.
 */
package app.project.sync

import app.auth.DateTypeAdapter
import app.auth.FirebaseSync
import app.auth.ObservableList
import app.color.Illuminant
import app.color.LabColor
import app.color.RgbColor
import com.google.firebase.database.DatabaseError
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.bratavan.projects.model.ProjectItem
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.text.DateFormat
import java.util.Date

class Project(owner: String) {

    companion object {
        @JvmStatic var dbKey = "project"

        /**
         * Reads the node once; the promise resolves with the parsed project or rejects with Unit
         * when the node is missing or the read is cancelled.
         */
        @JvmStatic fun fetch(id: String) : Promise<Project, Unit, Unit> {
            val task = DeferredObject<Project, Unit, Unit>()
            FirebaseSync
                    .instance
                    .configReference.child(dbKey).child(id)
                    .addListenerForSingleValueEvent(ProjectValueListener(task))
            return task
        }

        val gson: Gson = GsonBuilder().apply {
            excludeFieldsWithoutExposeAnnotation()
            registerTypeAdapter(Date::class.java, DateTypeAdapter())
            registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
        }.create()

        // ***
        // FIREBASE SYNCHRONIZATION
        // ***

        /**
         * Builds a query on the project nodes, ordered by their owner
         * child and filtered by the given owner.
         *
         * @param user the owner uid
         * @return the data reference query
         */
        @JvmStatic
        fun queryByOwner(user: String) =
                FirebaseSync.instance.configReference.child(dbKey).orderByChild("owner").equalTo(user)

        val parser: ObservableList.Mapping<Project> = ProjectSnapshotParser()


    }

    @Expose @SerializedName("name") var name: String  = ""

    @Expose @SerializedName("owner") var owner: String = ""

    @Expose @SerializedName("created") var created: Date = Date()

    @Expose @SerializedName("updated") var updated: Date = Date()

    @Expose @SerializedName("colors") var colors: ArrayList<LabColor>? = arrayListOf()

    @Expose @SerializedName("emptyColor") var emptyColor: LabColor = RgbColor.defaultColor().toLab()

    @Expose @SerializedName("location") var location: String? = null

    @Expose @SerializedName("locHash") var locationHash: String? = null

    var key: String? = null

    init {
        this.owner = owner
    }

    val displayName: String
        get() = if (name.trim().isEmpty()) {
            val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
            format.format(created)
        } else name

    fun addColor (color: LabColor) {
        // New colors go to the front of the list; a null list, which deserialized data can
        // produce, is replaced by a one-element list.
        colors?.let { colors ->
            colors.add(0, color)
        } ?: run {
            colors = arrayListOf(color)
        }
    }

    val itemsQuery
        get() = ProjectItem.queryByProjectId(key?: "")

    fun delete() {
        // A project with a null key is never deleted; writing null removes the node.
        key?.let {
            FirebaseSync
                    .instance
                    .configReference.child(dbKey).child(it)
                    .setValue(null)
        }
    }

    fun push() : Promise<Project, DatabaseError, Void> {
        // Saving without an owner throws before any database call is made.
        if (owner.isNullOrEmpty()) {
            throw Throwable("empty owner")
        }
        val task = DeferredObject<Project, DatabaseError, Void>()
        val root = FirebaseSync
                .instance
                .configReference
        // A null key gets a new node with a generated push key; otherwise the existing node is
        // overwritten.
        val ref = if (key == null) {
            root.child(dbKey).push()
        } else {
            root.child(dbKey).child(key!!)
        }
        ref.setValue(FirebaseSync.toNative(gson.toJsonTree(this)), ProjectSaveListener(this, task))
        // The key is stored as soon as the write starts, before the listener fires, so a second
        // push targets the same node.
        key = ref.key

        return task
    }

    /**
     * Equality and hash use only key, so two unsaved projects are equal and both hash to 0.
     */
    override fun equals(other: Any?) =
            when (other) {
            is Project -> other.key == key
            else -> false
        }

    override fun hashCode(): Int {
        return key?.hashCode() ?: 0
    }
}
