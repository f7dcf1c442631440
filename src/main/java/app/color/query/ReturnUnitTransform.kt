package app.color.query

import g.a.c.b_2
import g.a.p

object ReturnUnitTransform : p<b_2, Unit> {
    /**
     * Ignores the item and returns Unit, discarding whatever the stage produced.
     */
    override fun a(item: b_2) { }
}
