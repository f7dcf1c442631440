package device.connection

import app.color.query.Card
import org.jdeferred.DoneFilter
import java.util.Random

/**
 * Picks a card uniformly at random; an empty list makes nextInt throw.
 */
object RandomColorPicker : DoneFilter<List<Card>, Card> {
    override fun filterDone(colors: List<Card>): Card {
        return colors[Random().nextInt(colors.size)]
    }
}
