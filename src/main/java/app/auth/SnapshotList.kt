/*
 * Keeps the children of a Firebase query as an ordered snapshot list and reports each child
 * change, with its index, to one listener. Calls to activate and deactivate are counted: the first
 * adds child and value listeners, and the last removes them and reports every held snapshot as
 * removed. A child event opens a batch with onStart, and the next value event closes it with
 * onFinish. onChanged is added only once per activation. Activation and batching check that they
 * run on the main thread.
 */
package app.auth

import android.os.Looper
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class SnapshotList(
        query: Query?
) : ValueEventListener, ChildEventListener {

    var listener: ItemListener<DataSnapshot>? = null
    var query = query
        set(value) {
            // The activations held move from the old query to the new one: the old items are
            // removed, the new query's come in.
            val held = activeCount
            repeat(held) { deactivate() }
            field = value
            notified = false
            repeat(held) { activate() }
        }
    /**
     * True from a batch's onStart until onDataChange sends its onFinish.
     */
    var pending: Boolean = false

    /**
     * Counts activate calls not yet matched by deactivate, including those made while query is
     * null.
     */
    var activeCount = 0
    private var active = false

    /**
     * Cleared on activation, deactivation and query change, and set once onChanged is sent.
     */
    var notified = false

    override fun onCancelled(error: DatabaseError) {
        checkMainThread()

        listener?.onError(error)
    }

    val snapshots = mutableListOf<DataSnapshot>()

    fun activate() {
        checkMainThread()

        activeCount += 1
        // With no query only the count rises; setting a query later replays that many activations.
        val query = this.query ?: return
        // Listeners are added only once, by the first activation on a query.
        if (active) return
        active = true
        notified = false
        query.addValueEventListener(this)
        query.addChildEventListener(this)
    }

    fun deactivate() {
        checkMainThread()

        if (activeCount == 0) return
        activeCount -= 1
        // Only the call that brings the count to zero stops listening.
        if (activeCount != 0) return
        if (!active) return
        active = false
        notified = false
        query!!.removeEventListener(this as ChildEventListener)
        query!!.removeEventListener(this as ValueEventListener)

        // Each held snapshot is reported as removed with its index, last first so the indices
        // still hold, inside one start/finish pair, before the list is cleared.
        listener?.onStart()
        snapshots.withIndex().reversed().forEach { (index, snapshot) ->
            listener?.onItemRemoved(snapshot, index)
        }
        listener?.onFinish()
        snapshots.clear()
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // an empty result brings no child events, so the change is opened here
        if (!snapshot.exists()) {
            dispatchChange()
        }

        // Ends the batch that child events opened, then sends onChanged only for the first batch
        // after activation.
        if (pending) {
            pending = false
            listener?.onFinish()
            if (!notified) {
                notified = true
                listener?.onChanged()
            }
        }
    }

    fun checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw AssertionError("not in main thread")
        }
    }

    internal fun remove(snapshot: DataSnapshot) {
        val key = snapshot.key ?: return // todo error
        // Opening the batch first makes the listener see onStart before this removal.
        dispatchChange()
        val oldIndex = indexOfKey(key)!!
        snapshots.removeAt(oldIndex)
        listener?.onItemRemoved(snapshot, oldIndex)
    }

    internal fun dispatchChange() {
        checkMainThread()

        // Later changes in the same batch send no further onStart.
        if (pending) return
        pending = true
        listener?.onStart()
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChild: String?) {
        val key = snapshot.key ?: return // todo error
        dispatchChange()
        val oldIndex = indexOfKey(key)!!
        snapshots.removeAt(oldIndex)
        // The new index is found after the removal: moving a in [a, b, c] after c reports 0 to 2,
        // giving [b, c, a].
        val newIndex = indexAfter(previousChild)
        snapshots.add(newIndex, snapshot)
        listener?.onItemMoved(snapshot, oldIndex, newIndex)
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChild: String?) {
        update(snapshot, previousChild)
    }

    private fun update(snapshot: DataSnapshot, previousChild: String?) {
        val key = snapshot.key ?: return // todo error
        val oldIndex = indexOfKey(key)
        if (oldIndex == null) {
            return // todo error
        }
        val oldValue = snapshots[oldIndex].value
        val newValue = snapshot.value
        // An equal value sends nothing and opens no batch.
        if (oldValue as Any == newValue as Any) return
        dispatchChange()
        snapshots[oldIndex] = snapshot
        listener?.onItemChanged(snapshot, oldIndex)
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChild: String?) {
        dispatchChange()
        // With no previous child the snapshot goes first; after b in [a, b] it goes to index 2.
        val index = indexAfter(previousChild)
        snapshots.add(index, snapshot)
        listener?.onItemInserted(snapshot, index)
    }

    /**
     * The place right after the previous sibling; the first place when there is none.
     */
    private fun indexAfter(previousChild: String?) = previousChild?.let { indexOfKey(it)!! + 1 } ?: 0

    override fun onChildRemoved(snapshot: DataSnapshot) {
        remove(snapshot)
    }

    private fun indexOfKey(key: String): Int? {
        val index = snapshots.indexOfFirst { it.key == key }
        return if (index == -1) {
            null
        } else {
            index
        }
    }


}
