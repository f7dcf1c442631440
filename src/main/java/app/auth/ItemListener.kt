/*
 * Receives the changes of a database-backed adapter: single insertions, removals, moves and
 * changes with their positions, changes to the whole set, and database errors. A batch of item
 * events comes between onStart and onFinish.
 */
package app.auth

import com.google.firebase.database.DatabaseError

/**
 * @param <T> the type of the items in the adapter
 */
interface ItemListener<T> {

	/**
	 * Invoked to handle an item being added to the adapter
	 * @param value    the added value
	 * @param position the position at which the item was added
	 */
	fun onItemInserted(value: T, position: Int)

	/**
	 * Invoked to handle an item being removed from the adapter
	 * @param value    the removed value
	 * @param position the position from which the item was removed
	 */
	fun onItemRemoved(value: T, position: Int)

	/**
	 * Invoked to handle an item being moved within the adapter
	 * @param value the moved value
	 * @param from  the original position of the moved item
	 * @param to    the final position of the moved item
	 */
	fun onItemMoved(value: T, from: Int, to: Int)

	/**
	 * Invoked to handle an item being changed within the adapter
	 * @param value    the changed value
	 * @param position the position of the changed item
	 */
	fun onItemChanged(value: T, position: Int)

	/**
	 * Invoked to handle the entire data set change within the adapter
	 */
	fun onChanged()

	/**
	 * Invoked before a batch of item changes
	 */
	fun onStart()

	/**
	 * Invoked after a batch of item changes
	 */
	fun onFinish()

	/**
	 * Invoked to handle a DatabaseError reported while the adapter's data is read.
	 */
	fun onError(databaseError: DatabaseError)

}
