package device.connection

import app.color.query.Card
import g.a.j
import java.util.Random

object RandomColorPicker : j<List<Card>, Card> {
    override fun a(colors: List<Card>): Card {
        // Throws on an empty list, because Random.nextInt rejects a bound of zero.
        return colors[Random().nextInt(colors.size)]
    }
}
