/*
 * Ends a child scope once its parent scope's promise resolves.
 */
package app.auth

import org.jdeferred.DoneCallback

class ParentDoneListener(private val scope: TaskScope): DoneCallback<Unit> {

	override fun  onDone(result: Unit?) {
		TaskScope.resolve(scope)
	}

}
