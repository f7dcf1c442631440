package app.impression

import app.color.contrast.ColorMatch
import app.color.query.Card
import org.jdeferred.DoneCallback

class ResultsCallback<D>(val fragment: CollectionFragment) : DoneCallback<D> {
    override fun onDone(data: D) {
        // Each card becomes a match with no detected colour.
        @Suppress("UNCHECKED_CAST")
        val result = (data as List<Card>).map { ColorMatch(null, it) }
        fragment.searchAdapter.setMatches(result)
    }
}
