package app.auth

import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DatabaseError

/**
 * Adapter positions put headerCount rows before the list items and footerCount rows after them,
 * so list positions are shifted by the header count before each notification.
 */
abstract class BaseListAdapter<T>(val items: ObservableList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemListener<T> {

    private var registered: Boolean = false
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun onError(databaseError: DatabaseError) {
        // ignored
    }

    override fun onStart() {
        // ignored
    }

    override fun onFinish() {
        // ignored
    }

    override fun onItemInserted(item: T, position: Int) {
        val adapterPosition = offsetPosition(position)
        notifyItemRangeInserted(adapterPosition, 1)
    }

    override fun onItemRemoved(item: T, position: Int) {
        val adapterPosition = offsetPosition(position)
        notifyItemRangeRemoved(adapterPosition, 1)
    }

    /**
     * Rebinds only a holder laid out at the shifted position; an item off screen is not rebound
     * here and is bound when it is next shown.
     */
    override fun onItemChanged(item: T, position: Int) {
        val value = items.items[position]
        val adapterPosition = offsetPosition(position)
        val holder = recyclerView?.findViewHolderForLayoutPosition(adapterPosition)
        if (holder != null) {
            bindViewHolder(holder, adapterPosition)
        } else {
            // a view kept off screen in the recycler's cache is bound again only when told
            notifyItemChanged(adapterPosition)
        }
    }

    override fun onItemMoved(item: T, fromPosition: Int, toPosition: Int) {
        val fromPositionOffset = offsetPosition(fromPosition)
        val toPositionOffset = offsetPosition(toPosition)
        notifyItemMoved(fromPositionOffset, toPositionOffset)
        // a move may also be an edit (ObservableList reorders a changed item): bound again, in place
        notifyItemChanged(toPositionOffset, item)
    }

    override fun onChanged() {
        notifyDataSetChanged()
    }

    /**
     * Repeated calls are ignored, so each adapter holds at most one activation on the shared state
     * and unregister releases exactly one.
     */
    fun register() {
        if (registered) return
        registered = true
        items.listeners += this
        items.state.activate()
    }

    fun unregister() {
        if (!registered) return
        registered = false
        items.state.deactivate()
        items.listeners -= this
    }

    open val headerCount: Int
        get() = 0

    open val footerCount: Int
        get() = 0

    final override fun getItemCount(): Int {
        return headerCount + items.items.size + footerCount
    }

    /**
     * Example: with two headers, list position 3 becomes adapter position 5.
     */
    fun offsetPosition(position: Int): Int {
        return position + headerCount
    }
}
