package app.color.query

import g.a.c.h
import g.a.m

object ReturnUnitMapper : m<h, Unit> {
    /**
     * Ignores the item and returns Unit, discarding whatever the stage produced.
     */
    override fun a(item: h) { }
}
