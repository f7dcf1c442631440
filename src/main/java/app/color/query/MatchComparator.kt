package app.color.query

import app.color.contrast.ColorMatch

class MatchComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Both casts throw ClassCastException unless the items are ColorMatch; ordering is
        // ascending deltaE2.
        o1 as ColorMatch
        o2 as ColorMatch
        return compareValues(o1.deltaE, o2.deltaE)
    }
}
