/*
 * Ends the given scope when invoked; repeated calls do nothing.
 */
package app.auth

class CancelAction(private val scope: TaskScope): () -> Unit {

	override fun  invoke() {
		TaskScope.resolve(scope)
	}

}
