/*
 * Stand-in for the Firebase Realtime Database's snapshots, errors and listener interfaces
 * (firebase-database is not served), over the in-memory tree of FirebaseDatabase.kt. Only the
 * members the app calls.
 */
package com.google.firebase.database

/** What a location or query held at one moment; it does not change later. */
class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    fun exists() = node != null

    /**
     * String, Boolean, Long, Double, or a HashMap of the children; children whose keys are the
     * indices 0..n, with at most half of them missing, come back as an ArrayList instead.
     */
    val value: Any?
        get() = toValue(node)

    private fun toValue(node: Any?): Any? {
        val children = children(node) ?: return node
        val indices = children.keys.map { intKey(it)?.takeIf { index -> index >= 0 } }
        if (indices.all { it != null } && indices.maxOf { it!! } < 2 * children.size) {
            val list = ArrayList<Any?>()
            for ((key, child) in children) {
                while (list.size < intKey(key)!!) list.add(null)
                list.add(toValue(child))
            }
            return list
        }
        return HashMap(children.mapValues { toValue(it.value) })
    }
}

class DatabaseError private constructor(val message: String) {

    companion object {
        @JvmStatic
        fun fromException(e: Throwable?) = DatabaseError("User code threw an exception: $e")
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

interface ChildEventListener {
    fun onChildAdded(snapshot: DataSnapshot, previousChild: String?)

    fun onChildChanged(snapshot: DataSnapshot, previousChild: String?)

    fun onChildRemoved(snapshot: DataSnapshot)

    fun onChildMoved(snapshot: DataSnapshot, previousChild: String?)

    fun onCancelled(error: DatabaseError)
}
