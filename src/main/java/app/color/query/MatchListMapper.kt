package app.color.query

import app.color.Observation
import app.color.contrast.ColorMatch
import g.a.c.f_2
import g.a.j

class MatchListMapper<D,D_OUT>(val matcher: Observation) :
        j<f_2,List<ColorMatch>> {
    override fun a(item: f_2): List<ColorMatch> {
        // Null entries are dropped, and every remaining entry's c_4 must be a List<ColorMatch>.
        val promises = item.iterator().asSequence().toList()
        // merge the match lists delivered by every single result
        val allMatches = promises.filterNotNull().map { it.c_4 as List<ColorMatch> }.flatten()

        // Closest matches come first before filterNearby sees them.
        val sortedMatches = allMatches.sortedWith(MatchComparator())
        val filtered = Color.filterNearby(sortedMatches, matcher.source)
        return filtered
    }

}
