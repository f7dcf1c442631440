/*
 * Mirrors a SnapshotList as a list of mapped items and passes each change to its listeners with
 * item positions instead of snapshot positions. Every snapshot event updates items and the indices
 * table together. The table maps each snapshot position to an item position, or to null when the
 * mapping gave no item. With a comparator the items stay in its order; without one they follow
 * snapshot order.
 */
package app.auth

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query

class ObservableList<T>(
        private val mapping: Mapping<T>,
        private val comparator: Ordering<T>? = null,
        query: Query? = null
) : ItemListener<DataSnapshot> {

    interface Mapping<T> {

        /**
         * Returning null keeps the snapshot out of items, and its slot stays null.
         */
        fun map(snapshot: DataSnapshot): T?
    }

    interface Ordering<T> {

        /**
         * insertItem and replaceItem place an item before the first existing item for which this
         * returns false.
         */
        fun precedes(lhs: T, rhs: T): Boolean
    }

    val state = SnapshotList(query)

    /**
     * As a linked set, listeners are called in the order they were added, each at most once.
     */
    val listeners = linkedSetOf<ItemListener<T>>()
    val items = mutableListOf<T>()

    init {
        state.listener = this
    }

    override fun onItemInserted(item: DataSnapshot, position: Int) {
        insertItem(item, position)
    }

    override fun onItemRemoved(item: DataSnapshot, position: Int) {
        removeItem(item, position)
    }

    override fun onItemChanged(item: DataSnapshot, position: Int) {
        replaceItem(item, position)
    }

    override fun onItemMoved(item: DataSnapshot, fromPosition: Int, toPosition: Int) {
        removeItem(item, fromPosition)
        // Listeners see a snapshot move as a removal followed by an insertion.
        insertItem(item, toPosition)
    }

    override fun onError(databaseError: DatabaseError) {
        listeners.forEach { it.onError(databaseError) }
    }

    override fun onStart() {
        if (shouldNotify()) {
            listeners.forEach { it.onStart() }
        }
    }

    override fun onFinish() {
        if (shouldNotify()) {
            listeners.forEach { it.onFinish() }
        }
    }

    override fun onChanged() {
        listeners.forEach { it.onChanged() }
    }

    fun setQuery(query: Query) {
        state.query = query
    }

    private fun insertItem(snapshot: DataSnapshot, requestPosition: Int) {

        val item = mapping.map(snapshot)
        if (item != null) {
            // The item goes before the first item not before it, else at the end; with sorted
            // [a, c], b lands at 1.
            val newItemPosition = if (comparator != null) {
                items.indexOfFirst {
                    !comparator.precedes(it, item)
                }.let {
                    if (it == -1) {
                        items.size
                    } else {
                        it
                    }
                }
            } else {
                // unsorted, the item follows the items of the snapshots before it (null slots hold none)
                indices.subList(0, requestPosition).count { it != null }
            }

            items.add(newItemPosition, item)
            // For example, with indices [0, null, 1], an unsorted insert at snapshot 1 gets item
            // position 1. The old 1 becomes 2, and the table becomes [0, 1, null, 2].
            shiftIndices(requestPosition, newItemPosition)

            if (shouldNotify()) {
                listeners.forEach {
                    it.onItemInserted(item, newItemPosition)
                }
            }
        } else {
            indices.add(requestPosition, null)
        }
    }

    private fun removeItem(snapshot: DataSnapshot, position: Int) {
        // A slot without an item is dropped from the table and no event is sent.
        val itemPosition = indices[position] ?: run {
            removeIndex(position)
            return
        }
        val item = items[itemPosition]

        items.removeAt(itemPosition)
        removeIndex(position)
        if (shouldNotify()) {
            listeners.forEach {
                it.onItemRemoved(item, itemPosition)
            }
        }

    }

    private fun replaceItem(snapshot: DataSnapshot, position: Int) {

        val item = mapping.map(snapshot)
        val oldPosition = indices[position]
        // The change is dropped when the new snapshot maps to null or when its slot has no item.
        if (item == null || oldPosition == null) {
            return
        }
        val newItemPosition = if (comparator != null) {
            val old = items[oldPosition]
            val newOrder = comparator.precedes(item, old)
            val oldOrder = comparator.precedes(items[oldPosition], item)
            // A new place is searched for only when the new item orders strictly before or after
            // the old one.
            if (newOrder || oldOrder) {
                items.indexOfFirst {
                    !comparator.precedes(it, item)
                }.let {
                    if (it == -1) {
                        items.size
                    } else {
                        it
                    }
                }
            } else {
                oldPosition
            }
        } else {
            oldPosition
        }
        // newItemPosition still counts the old item, so moving down takes one less. With less-than
        // order, items [1, 5, 9] with 1 changed to 7 find position 2. The target is then 1, giving
        // [5, 7, 9].
        val targetPosition = if (oldPosition < newItemPosition) {
            newItemPosition - 1
        } else {
            newItemPosition
        }

        if (targetPosition == oldPosition) {
            items[oldPosition] = item
            if (shouldNotify()) {
                listeners.forEach {
                    it.onItemChanged(item, oldPosition)
                }
            }
        } else {
            items.removeAt(oldPosition)
            items.add(targetPosition, item)
            removeIndex(position)
            // Taking the slot out lowers item positions above oldPosition. The slot is then put
            // back at the same snapshot position, pointing to targetPosition.
            shiftIndices(position, targetPosition)

            if (shouldNotify()) {
                listeners.forEach {
                    it.onItemMoved(item, oldPosition, targetPosition)
                }
            }
        }
    }

    private fun shouldNotify(): Boolean {
        // While batching, item, start and finish events wait for the state's notified flag, so the
        // first load reaches listeners only as onChanged.
        return if (batching) {
            state.checkMainThread()
            state.notified
        } else {
            true
        }
    }

    var batching = false

    /**
     * Holds one entry per snapshot, in snapshot order: the position of its item in items, or null.
     */
    private val indices = mutableListOf<Int?>()

    private fun shiftIndices(from: Int, to: Int) {
        indices.forEachIndexed { index, integer ->
            if (integer != null && integer >= to) {
                indices[index] = integer + 1
            }
        }
        indices.add(from, to)

    }

    /**
     * Drops a slot. If the slot held an item, every larger item position moves down by one to
     * close the gap.
     */
    private fun removeIndex(from: Int) {
        val position = indices[from]
        indices.removeAt(from)
        if (position != null) {
            indices.forEachIndexed { index, integer ->
                if (integer != null) {
                    if (integer >= position) {
                        indices[index] = integer - 1
                    }
                }
            }
        }
    }
}
