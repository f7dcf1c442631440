/*
 * Background task that reads impression.json from the assets and parses it with Gson into
 * ImpressionItems. Its promise delivers the result, for example to ImpressionsLoadedCallback,
 * which fills a gallery.
 */
package app.impression

import app.auth.AssetLoader
import app.color.Illuminant
import com.bratavan.deck.ImpressionGallery
import com.google.gson.GsonBuilder
import org.jdeferred.android.DeferredAsyncTask
import java.io.InputStreamReader

/**
 * Loads the impression metadata from impression.json
 */
class ImpressionJsonLoader : DeferredAsyncTask<Unit, Unit, ImpressionGallery.ImpressionItems>() {

    override fun doInBackgroundSafe(vararg params: Unit?): ImpressionGallery.ImpressionItems {

        val json = AssetLoader.openAsset("impression.json")

        // Only fields marked @Expose are read, and Illuminant values are parsed by their own
        // adapter.
        val gson = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Illuminant::class.java, Illuminant.IlluminantJsonAdapter())
            .create()

        // Parse the whole stream into the impressions model
        return InputStreamReader(json).use { gson.fromJson(it, ImpressionGallery.ImpressionItems::class.java) }
    }
}
