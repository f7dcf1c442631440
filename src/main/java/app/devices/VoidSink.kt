package app.devices

import c.a.b.s.b_2

/**
 * Ignores every response; the stat request's body type is Void.
 */
object VoidSink : b_2<Void> {
    override fun a(response: Void?) {
    }
}
