package app.color.query

import app.color.Observation
import app.color.contrast.ColorMatch
import org.jdeferred.DoneFilter
import org.jdeferred.multiple.MultipleResults

class MatchListMapper(val observation: Observation) :
        DoneFilter<MultipleResults,List<ColorMatch>> {
    override fun filterDone(item: MultipleResults): List<ColorMatch> {
        // Null entries are dropped, and every remaining entry's result must be a List<ColorMatch>.
        val results = item.iterator().asSequence().toList()
        // merge the match lists delivered by every single result
        val allMatches = results.filterNotNull().map { it.result as List<ColorMatch> }.flatten()

        // Closest matches come first before filterNearby sees them.
        val sortedMatches = allMatches.sortedWith(MatchComparator())
        return Card.filterNearby(sortedMatches, observation.source)
    }

}
