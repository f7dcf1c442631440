package app.impression

import app.color.contrast.ColorMatch
import app.color.query.Card

class ResultsCallback<D>(val fragment: CollectionFragment) : g.a.i<D> {
    override fun onDone(data: D) {
        // Each card becomes a match with no detected colour.
        @Suppress("UNCHECKED_CAST")
        val result = (data as List<Card>).map { ColorMatch(null, it) }
        fragment.searchAdapter.setMatches(result)
    }
}
