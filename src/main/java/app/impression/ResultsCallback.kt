/*
 * Wraps each loaded card in a ColorMatch with null as its first argument, then passes the list to
 * the fragment's search adapter.
 */
package app.impression

import app.color.contrast.ColorMatch
import app.color.query.Card
import org.jdeferred.DoneCallback

class ResultsCallback(val fragment: CollectionFragment) : DoneCallback<List<Card>> {
    override fun onDone(data: List<Card>) {
        val result = data.map { ColorMatch(null, it) }
        fragment.searchAdapter.setMatches(result)
    }
}
