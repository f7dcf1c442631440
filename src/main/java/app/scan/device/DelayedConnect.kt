/*
 * Pipe step that hands the chain to AndroidUtils.delay for the session, with 500 milliseconds and
 * Unit as its value.
 */
package app.scan.device

import app.auth.TaskScope
import app.util.AndroidUtils
import org.jdeferred2.DonePipe
import org.jdeferred2.Promise

class DelayedConnect(
    private val session: TaskScope
) : DonePipe<Unit, Unit, DeviceError, Unit> {
    override fun pipeDone(result: Unit): Promise<Unit, DeviceError, Unit> {
        return AndroidUtils.delay(session, 500L, Unit)
    }
}
