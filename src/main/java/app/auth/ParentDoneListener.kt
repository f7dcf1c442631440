package app.auth

import org.jdeferred.DoneCallback

class ParentDoneListener<D>(private val scope: TaskScope): DoneCallback<Unit> {

	override fun  onDone(result: Unit?) {
		TaskScope.resolve(scope)
	}

}
