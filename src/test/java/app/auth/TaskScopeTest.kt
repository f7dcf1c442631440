/*
 * Tests TaskScope's tree of scopes. child returns a cancel function and a new scope, labeled adds
 * a label that the scopes below it report, and delayed settles its scope after a delay on the main
 * looper. Cancelling a parent settles every scope under it, and cancelling twice does no harm.
 */
package app.auth

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskScopeTest {

    @Test
    fun cancellingAScopeSettlesItsChildren() {
        val (cancel, scope) = TaskScope.child(TaskScope.create())
        val labeled = TaskScope.labeled(scope, "connect")
        val (_, inner) = TaskScope.child(labeled)
        assertEquals(listOf("connect"), inner.labels)
        assertFalse(inner.isDone())

        cancel()
        assertTrue(scope.isDone() && labeled.isDone() && inner.isDone())
        cancel() // a settled scope stays settled
    }

    @Test
    fun aTimeoutScopeEndsAfterItsDelay() {
        val (_, scope) = TaskScope.delayed(TaskScope.create(), 15000L)
        // At 14999 ms, one millisecond short of the delay, the scope is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14999))
        assertFalse(scope.isDone())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(scope.isDone())
    }
}
