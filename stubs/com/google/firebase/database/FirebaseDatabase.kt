/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database is not served):
 * a working in-memory database, one tree per FirebaseApp, kept for the life of the process. Writes
 * apply at once; listeners hear every write that touches their query, on the main looper, in the
 * real SDK's order (child removed, added, moved, changed, then value). Only the members the app calls.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import java.util.IdentityHashMap
import java.util.TreeMap
import kotlin.random.Random

class FirebaseDatabase private constructor() {

    companion object {
        /** One per FirebaseApp object: an app deleted and made again gets a new, empty tree. */
        private val instances = IdentityHashMap<FirebaseApp, FirebaseDatabase>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseDatabase = instances.getOrPut(app) { FirebaseDatabase() }
    }

    private val repo = Repo()

    /** The root of the tree. */
    val reference: DatabaseReference
        get() = DatabaseReference(repo, emptyList())

    /** The tree already outlives every reader and writer in this process; there is no disk copy. */
    @Suppress("UNUSED_PARAMETER")
    fun setPersistenceEnabled(enabled: Boolean) {
    }
}

/**
 * A node is null (nothing there), a String, Boolean, Long or Double leaf, or a TreeMap of its
 * children in key order; maps are never changed once built, so snapshots share them.
 */
internal class Repo {
    private var root: Any? = null
    private val registrations = ArrayList<Registration>()
    private var lastPushTime = 0L
    private val pushRandom = IntArray(12)

    /** Writes value (null deletes) at path, then tells the listeners and calls done. */
    fun write(path: List<String>, value: Any?, done: () -> Unit) {
        // Writes here always succeed and no listener is ever cancelled, because nothing calls
        // onCancelled; the real service's security rules can refuse both a write and a listen.
        val events = synchronized(this) {
            root = replace(root, path, 0, toNode(value))
            registrations.filter { it.view != null }.flatMap { it.update(root) }
        }
        post {
            fire(events)
            done()
        }
    }

    fun listen(registration: Registration) {
        synchronized(this) { registrations += registration }
        // the first answer comes on a later turn, so listeners added together hear it together
        post { firstAnswers() }
    }

    fun unlisten(spec: QuerySpec, listener: Any, child: Boolean) = synchronized(this) {
        registrations.filter { it.spec == spec && it.listener === listener && it.child == child }.forEach {
            it.active = false
            registrations -= it
        }
    }

    private fun firstAnswers() {
        val events = synchronized(this) {
            val fresh = registrations.filter { it.view == null }
            registrations -= fresh.filter { it.once }.toSet()
            fresh.flatMap { it.update(root) }
        }
        fire(events)
    }

    /** Per query, in the SDK's order of event types; a listener removed meanwhile hears nothing. */
    private fun fire(events: List<Event>) {
        for (event in events.groupBy { it.registration.spec }.values.flatMap { group -> group.sortedBy { it.type } }) {
            val registration = event.registration
            if (!registration.active) continue
            if (registration.once) registration.active = false
            val listener = registration.listener
            when (event.type) {
                Event.VALUE -> (listener as ValueEventListener).onDataChange(event.snapshot)
                Event.REMOVED -> (listener as ChildEventListener).onChildRemoved(event.snapshot)
                Event.ADDED -> (listener as ChildEventListener).onChildAdded(event.snapshot, event.previous)
                Event.MOVED -> (listener as ChildEventListener).onChildMoved(event.snapshot, event.previous)
                else -> (listener as ChildEventListener).onChildChanged(event.snapshot, event.previous)
            }
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * 8 characters of the time in milliseconds and 12 random ones, from an alphabet in ASCII
     * order, so keys sort in the order they were made; within one millisecond the random part
     * counts up.
     */
    @Synchronized
    fun pushKey(): String {
        val now = maxOf(System.currentTimeMillis(), lastPushTime)
        if (now == lastPushTime) {
            var i = pushRandom.size - 1
            while (i >= 0 && pushRandom[i] == PUSH_CHARS.length - 1) pushRandom[i--] = 0
            if (i >= 0) pushRandom[i]++
        } else {
            lastPushTime = now
            for (i in pushRandom.indices) pushRandom[i] = Random.nextInt(PUSH_CHARS.length)
        }
        val key = StringBuilder()
        var time = now
        repeat(8) {
            key.insert(0, PUSH_CHARS[(time % PUSH_CHARS.length).toInt()])
            time /= PUSH_CHARS.length
        }
        pushRandom.forEach { key.append(PUSH_CHARS[it]) }
        return key.toString()
    }

    private companion object {
        const val PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"

        fun replace(node: Any?, path: List<String>, index: Int, value: Any?): Any? {
            if (index == path.size) return value
            val children = TreeMap<String, Any>(keyOrder)
            children(node)?.let { children.putAll(it) }
            val child = replace(children[path[index]], path, index + 1, value)
            if (child == null) children.remove(path[index]) else children[path[index]] = child
            return children.ifEmpty { null }
        }

        /** Maps and lists (stored as maps of their indices) become nodes; null entries are dropped. */
        fun toNode(value: Any?): Any? = when (value) {
            // Any other class throws here; the real SDK writes a plain object's public fields and
            // getters as its children.
            null, is String, is Boolean -> value
            is Long, is Int, is Short, is Byte -> (value as Number).toLong()
            is Number -> value.toDouble()
            is Map<*, *> -> value.entries.associate { it.key.toString() to toNode(it.value) }.let(::branch)
            is List<*> -> value.withIndex().associate { it.index.toString() to toNode(it.value) }.let(::branch)
            else -> throw IllegalArgumentException(
                "the database stand-in stores maps, lists, strings, numbers and booleans, not ${value.javaClass.name}")
        }

        fun branch(entries: Map<String, Any?>): Any? {
            val children = TreeMap<String, Any>(keyOrder)
            entries.forEach { (key, node) -> if (node != null) children[key] = node }
            return children.ifEmpty { null }
        }
    }
}

@Suppress("UNCHECKED_CAST")
internal fun children(node: Any?) = node as? Map<String, Any>

internal fun nodeAt(node: Any?, path: List<String>): Any? =
    path.fold(node) { at, key -> children(at)?.get(key) }

/** Keys that are 32-bit integers come first, by value; then the others, as strings. */
internal fun intKey(key: String): Int? =
    if (key.matches(Regex("-?(0|[1-9][0-9]{0,9})"))) key.toIntOrNull() else null

internal val keyOrder = Comparator<String> { a, b ->
    val ia = intKey(a)
    val ib = intKey(b)
    when {
        ia != null && ib != null -> ia.compareTo(ib)
        ia != null -> -1
        ib != null -> 1
        else -> a.compareTo(b)
    }
}

/** The order of values under orderByChild: nothing, false, true, numbers, strings, objects. */
internal fun compareValues(a: Any?, b: Any?): Int {
    fun rank(v: Any?) = when (v) {
        null -> 0
        false -> 1
        true -> 2
        is Number -> 3
        is String -> 4
        else -> 5
    }
    val byRank = rank(a).compareTo(rank(b))
    return when {
        byRank != 0 -> byRank
        a is Number -> a.toDouble().compareTo((b as Number).toDouble())
        a is String -> a.compareTo(b as String)
        else -> 0
    }
}

/** What a query sees: its node (the filtered children under orderByChild) and its children in order. */
internal class View(val node: Any?, val children: List<Map.Entry<String, Any>>)

internal class Registration(val spec: QuerySpec, val listener: Any, val child: Boolean, val once: Boolean) {
    @Volatile
    var active = true

    /** The query's last answer; null until the first. */
    var view: View? = null

    fun update(root: Any?): List<Event> {
        val old = view
        val new = spec.view(root)
        view = new
        val events = ArrayList<Event>()
        if (!child) {
            if (old == null || old.node != new.node) events += Event(this, Event.VALUE, DataSnapshot(spec.path.lastOrNull(), new.node), null)
            return events
        }
        val before = old?.children?.associate { it.key to it.value } ?: emptyMap()
        val after = new.children.associate { it.key to it.value }
        old?.children?.forEach { if (it.key !in after) events += Event(this, Event.REMOVED, DataSnapshot(it.key, it.value), null) }
        var previous: String? = null
        for ((key, node) in new.children) {
            val was = before[key]
            val snapshot = DataSnapshot(key, node)
            if (was == null) {
                events += Event(this, Event.ADDED, snapshot, previous)
            } else if (was != node) {
                val orderBy = spec.orderBy
                if (orderBy != null && nodeAt(was, orderBy) != nodeAt(node, orderBy)) {
                    events += Event(this, Event.MOVED, snapshot, previous)
                }
                events += Event(this, Event.CHANGED, snapshot, previous)
            }
            previous = key
        }
        return events
    }
}

internal class Event(val registration: Registration, val type: Int, val snapshot: DataSnapshot, val previous: String?) {
    companion object {
        const val REMOVED = 0
        const val ADDED = 1
        const val MOVED = 2
        const val CHANGED = 3
        const val VALUE = 4
    }
}
