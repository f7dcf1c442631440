/*
 * This orders ColorMatch values by deltaE and is used to sort merged match lists.
 */
package app.color.query

import app.color.contrast.ColorMatch

class MatchComparator : Comparator<ColorMatch> {
    override fun compare(o1: ColorMatch, o2: ColorMatch): Int {
        // Ordering is ascending deltaE.
        return compareValues(o1.deltaE, o2.deltaE)
    }
}
