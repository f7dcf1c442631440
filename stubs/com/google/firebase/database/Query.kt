/*
 * Stand-in for the Firebase Realtime Database's queries and references (firebase-database is not
 * served), over the in-memory tree of FirebaseDatabase.kt. Only the members the app calls.
 */
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.TreeMap

/** A bound of startAt/endAt; a null value is a bound too (the values that are missing). */
internal data class Bound(val value: Any?)

/** Where a query looks and what it keeps: orderByChild's path and its bounds, both inclusive. */
internal data class QuerySpec(
    val path: List<String>,
    val orderBy: List<String>? = null,
    val start: Bound? = null,
    val end: Bound? = null
) {
    fun view(root: Any?): View {
        val node = nodeAt(root, path)
        // Without orderByChild the start and end bounds are ignored here. Firebase instead orders
        // by priority and applies startAt and endAt to that.
        val orderBy = orderBy ?: return View(node, children(node)?.entries?.toList() ?: emptyList())
        val kept = (children(node)?.entries ?: emptySet()).filter {
            val value = nodeAt(it.value, orderBy)
            (start == null || compareValues(value, start.value) >= 0) && (end == null || compareValues(value, end.value) <= 0)
        }.sortedWith { a, b ->
            compareValues(nodeAt(a.value, orderBy), nodeAt(b.value, orderBy)).takeIf { it != 0 } ?: keyOrder.compare(a.key, b.key)
        }
        val filtered = TreeMap<String, Any>(keyOrder)
        kept.forEach { filtered[it.key] = it.value }
        return View(filtered.ifEmpty { null }, kept)
    }
}

internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

open class Query internal constructor(internal val repo: Repo, internal val spec: QuerySpec) {

    fun orderByChild(path: String): Query = Query(repo, spec.copy(orderBy = segments(path)))

    /**
     * Setting a bound again, or calling orderByChild again, silently replaces the earlier value
     * here. Firebase throws on a second startAt, endAt, equalTo or orderBy call.
     */
    fun startAt(value: String?): Query = Query(repo, spec.copy(start = Bound(value)))

    fun endAt(value: String?): Query = Query(repo, spec.copy(end = Bound(value)))

    fun equalTo(value: String?): Query = Query(repo, spec.copy(start = Bound(value), end = Bound(value)))

    /** Hears the current value, then every change, until removed. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        repo.listen(Registration(spec, listener, child = false, once = false))
        return listener
    }

    /** Hears the current value once. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        repo.listen(Registration(spec, listener, child = false, once = true))
    }

    /** Hears each current child as added, then every child added, changed, moved or removed. */
    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        repo.listen(Registration(spec, listener, child = true, once = false))
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = repo.unlisten(spec, listener, child = false)

    fun removeEventListener(listener: ChildEventListener) = repo.unlisten(spec, listener, child = true)
}

class DatabaseReference internal constructor(repo: Repo, path: List<String>) : Query(repo, QuerySpec(path)) {

    interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    /** The last part of the path; null at the root. */
    val key: String?
        get() = spec.path.lastOrNull()

    fun child(path: String): DatabaseReference = DatabaseReference(repo, spec.path + segments(path))

    /** A child under a new unique key; keys made later sort after it. */
    fun push(): DatabaseReference = child(repo.pushKey())

    /**
     * Stores value here (maps, lists, strings, numbers, booleans; null deletes); the task completes
     * after the listeners have heard the write.
     */
    fun setValue(value: Any?): Task<Void> {
        val source = TaskCompletionSource<Void>()
        repo.write(spec.path, value) { source.setResult(null) }
        return source.task
    }

    fun setValue(value: Any?, listener: CompletionListener?) {
        // The listener always gets a null error here. Firebase passes a DatabaseError when the
        // write is refused.
        repo.write(spec.path, value) { listener?.onComplete(null, this) }
    }
}
