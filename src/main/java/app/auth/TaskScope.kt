/*
 * Models a tree of scopes, each of which ends when its promise resolves. Child and labeled scopes
 * end with their parent through ParentDoneListener. A child can also be ended early by its
 * returned action, and a delayed child ends on the main thread after its timeout.
 */
package app.auth

import android.os.Handler
import android.os.Looper
import org.jdeferred.impl.DeferredObject
import org.jdeferred.Promise

class TaskScope private constructor(val labels: List<String>) {
	val resolver = DeferredObject<Unit, Unit, Unit>()
	val done: Promise<Unit, Unit, Unit>

	init {
		done = resolver.promise()
	}

	fun isDone(): Boolean {
		return done.isResolved
	}

	companion object {
		private val handler: Handler = Handler(Looper.getMainLooper())

		fun create(): TaskScope {
			return TaskScope(emptyList())
		}

		/**
		 * The pending check makes ending a scope idempotent, since resolving a settled deferred
		 * again would throw.
		 */
		fun  resolve(scope: TaskScope) {
			if (scope.resolver.isPending) scope.resolver.resolve(Unit)
		}

		// the child scope ends with its parent or when the returned action is invoked
		fun child(parent: TaskScope): Pair<() -> Unit, TaskScope> {
			val child = TaskScope(parent.labels)
			parent.done.done(ParentDoneListener(child))
			return Pair(CancelAction(child), child)
		}

		fun labeled(parent: TaskScope, label: String): TaskScope {
			val labeled = TaskScope(parent.labels + label)
			parent.done.done(ParentDoneListener(labeled))
			return labeled
		}

		/**
		 * For example, a delay of 500 ends the child about 500 ms later, unless the parent or the
		 * returned action ends it first.
		 */
		fun delayed(parent: TaskScope, delay: Long): Pair<() -> Unit, TaskScope> {
			val cancelAndChild = child(parent)
			val action: () -> Unit = cancelAndChild.first
			val child: TaskScope = cancelAndChild.second
			handler.postDelayed(DelayedAction(action), delay)
			return Pair(action, child)
		}

	}

}
