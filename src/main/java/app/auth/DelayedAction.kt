/*
 * Wraps a function as a Runnable so a Handler can post it.
 */
package app.auth

class DelayedAction(private val action: () -> Unit): Runnable {

	override fun  run() {
		action.invoke()
	}

}
