package app.impression

import app.auth.AssetLoader
import app.color.Illuminant
import com.bratavan.deck.ImpressionGallery
import java.io.InputStreamReader

/**
 * Loads the impression metadata from impression.json
 */
class ImpressionJsonLoader : g.a.a.h<Unit, Unit, ImpressionGallery.ImpressionItems>() {

    /**
     * Reads impression.json from the assets and returns it as ImpressionItems. Illuminant values
     * need IlluminantJsonAdapter, which is handed to the parser setup together with Illuminant's
     * class.
     */
    override fun a(vararg p0: Unit?): ImpressionGallery.ImpressionItems {

        val json = AssetLoader.openAsset("impression.json")

        val gson = c.e.c.q()
            .b()
            .a(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
            .a()

        // Parse the whole stream into the impressions model
        val reader = c.e.c.d.b_2(InputStreamReader(json))
        reader.c_4 = gson.j_3
        val result = gson.a(reader, ImpressionGallery.ImpressionItems::class.java)
        c.e.c.p.a(result, reader)
        return c.e.c.b.y.a(ImpressionGallery.ImpressionItems::class.java).cast(result)
    }
}
