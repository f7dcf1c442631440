/*
 * Exercises the colour deck's database queries under Robolectric: collections and their colours,
 * word search, CIEDE2000 ranking, sensor matching, and a ColorMatch carried through a Parcel. The
 * queries return jdeferred promises that settle on the deck's own thread and report on the main
 * looper, so await pumps that looper until done fires. search and match wrap Card's query calls
 * and resolve collection codes through Collection.findByCode.
 */
package app.color.query

import android.os.Looper
import android.os.Parcel
import app.color.Illuminant.D50_2
import app.color.Illuminant.D65_10
import app.color.LabColor
import app.color.Observation
import app.color.ObservationSource
import app.color.contrast.ColorMatch
import org.jdeferred.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeckTest {

    // The deck's queries run on its own thread; their answers come back on the main looper.
    private fun <D> await(promise: Promise<D, *, *>): D {
        // The value arrives through done. The loop idles the main looper up to 1000 times with 5
        // ms sleeps, about five seconds in all. single() fails if nothing arrived.
        val got = mutableListOf<D>()
        promise.done { got += it }
        for (i in 0 until 1000) {
            if (got.isNotEmpty()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return got.single()
    }

    /**
     * With no collection the list argument is null, and the search covers every collection, as the
     * two "grey" cases below show. An unknown code fails at the !!.
     */
    private fun search(query: String, collection: String? = null) =
            await(Card.search(Card.buildMatchQuery(query), 500,
                    collection?.let { listOf(Collection.findByCode(it)!!.id) })).map { it.name }

    /**
     * The observation carries only the source and its colours, with null for the other two
     * arguments. Each code is resolved to its Collection, and an unknown code fails at the !!.
     */
    private fun match(source: ObservationSource, colors: List<LabColor>, limit: Int, vararg codes: String) =
            await(Card.matchObservation(Observation(source, colors, null, null), limit, 100.0,
                    codes.map { Collection.findByCode(it)!! }))

    @Test
    fun collectionsListTheirVariantsAndColours() {
        // Collection.all keeps a fixed order, which the tests below rely on when they pick rows by
        // index.
        assertEquals(listOf("ESS", "NAT", "URB", "BLD"), Collection.all.map { it.code })
        assertEquals(listOf(Variant.NixD50, Variant.NixD65), Collection.findByCode("NAT")!!.variants)
        val urban = await(Collection.findByCode("URB")!!.loadColors())
        assertEquals(14, urban.size)
        // Every colour loaded for URB is tagged with its collection code, and its Lab is under
        // D65_10.
        assertTrue(urban.all { it.collection == "URB" && it.lab.illuminant == D65_10 })
    }

    @Test
    fun searchMatchesEveryWordInAllOrOneCollection() {
        assertEquals(listOf("Deep Ocean Blue"), search("deep blue"))
        // Repeated and trailing spaces give the same single hit, so the query is split on
        // whitespace.
        assertEquals(listOf("Deep Ocean Blue"), search("deep  blue "))
        assertEquals(listOf("Cool Grey", "Dove Grey", "Pavement Grey", "Steel Grey", "Warm Grey"), search("grey").sorted())
        assertEquals(listOf("Cool Grey", "Pavement Grey", "Steel Grey", "Warm Grey"), search("grey", "URB").sorted())
        // An empty query returns nothing rather than every colour.
        assertEquals(emptyList<String>(), search(""))
    }

    @Test
    fun ciede2000OfTheAppRanksTheDeckSql() {
        // a reference pair of the CIEDE2000 formula (Sharma, Wu, Dalal 2005)
        val card = Card(0, null, "X", "X", 0, LabColor(50.0, 0.0, -82.7485, D65_10))
        val pair = ColorMatch(Observation(ObservationSource.Manual, listOf(LabColor(50.0, 2.6772, -79.7751, D65_10)), null, null), card)
        // The expected ΔE of 2.0425 for this pair tests ColorMatch's CIEDE2000 on its own, before
        // any ranking.
        assertEquals(2.0425, pair.deltaE!!, 1e-4)

        // an observation under D65 only: every collection with a D65 variant is ranked by its l3..b3
        val seen = LabColor(75.0, -9.0, -20.0, D65_10)
        val matches = match(ObservationSource.Manual, listOf(seen), 5, "ESS", "BLD")
        // The expected ranking is computed here from the l3, a3 and b3 columns of collection id 1,
        // using ciede2000 with all three weights at 1.0. It is sorted and cut to the same limit of
        // 5.
        val cursor = DeckDatabase.database.rawQuery("SELECT code, l3, a3, b3 FROM Color WHERE collection = 1", null)
        val nearest = mutableListOf<Pair<String, Double>>()
        while (cursor.moveToNext()) nearest += cursor.getString(0) to ColorMatch.ciede2000(75.0, -9.0, -20.0,
                cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), 1.0, 1.0, 1.0)
        val expected = nearest.sortedBy { it.second }.take(5)
        assertEquals(expected.map { it.first }, matches.map { it.color!!.code })
        // The distances are compared exactly, so the deck must compute them with the same function
        // and arguments used here.
        assertEquals(expected.map { it.second }, matches.map { it.deltaE!! })
        assertTrue(matches.all { it.color!!.lab.illuminant == D65_10 })
    }

    @Test
    fun aSensorMatchKeepsOnlyTheNearbyColoursUnlessNoneIsGood() {
        // ESS 112 itself under both white points: the demo device's correction factor keeps it alone
        val skyBlue = listOf(LabColor(76.03, -11.36, -23.33, D50_2), LabColor(76.37, -8.6, -22.87, D65_10))
        // Two readings of one card, one per white point. Even with a limit of 10, only that card
        // survives.
        val exact = match(ObservationSource.Demo, skyBlue, 10, "ESS", "URB")
        assertEquals(listOf("ESS 112"), exact.map { it.color!!.code })

        // nothing in the deck is near: every match comes back, nearest first
        val far = match(ObservationSource.Demo, listOf(LabColor(60.0, 90.0, -90.0, D50_2)), 4, "ESS", "NAT")
        // A limit of 4 over two collections yields 8 matches. The matches must already be in
        // ascending ΔE order.
        assertEquals(8, far.size)
        assertEquals(far.map { it.deltaE!! }.sorted(), far.map { it.deltaE!! })
    }

    @Test
    fun aMatchReadBackFromAParcelKeepsItsCardAndTheObservationsTimeAndRevision() {
        val seen = Observation(ObservationSource.Demo, listOf(LabColor(76.0, -11.0, -23.0, D50_2)), null, "S1")
        // The revision and time are set to values other than their defaults, so reading them back
        // proves they were written to the parcel.
        seen.revision = 3
        seen.date.time = 1_000_000L
        val parcel = Parcel.obtain()
        parcel.writeParcelable(ColorMatch(seen, Card(7, "ESS", "ESS 112", "Sky Blue", 2, LabColor(76.0, -9.0, -23.0, D65_10))), 0)
        // The parcel is rewound before reading. Otherwise the read would start at the end of the
        // written data.
        parcel.setDataPosition(0)
        val back = parcel.readParcelable<ColorMatch>(ColorMatch::class.java.classLoader)!!
        assertEquals(listOf("ESS", "ESS 112", "Sky Blue"), back.color!!.let { listOf(it.collection, it.code, it.name) })
        assertEquals(1_000_000L, back.observation!!.date.time)
        assertEquals(3, back.observation!!.revision)
        assertEquals("S1", back.observation!!.serial)
    }
}
