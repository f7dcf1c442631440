/*
 * Fills a gallery with loaded impression items, then reselects the item whose name was saved under
 * the gallery's preference key.
 */
package app.impression

import com.bratavan.deck.ImpressionGallery
import org.jdeferred.DoneCallback

class ImpressionsLoadedCallback(private val gallery: ImpressionGallery)
    : DoneCallback<ImpressionGallery.ImpressionItems> {

    override fun onDone(result: ImpressionGallery.ImpressionItems?) {
        // A null result throws here.
        val impressions = result!!
        gallery.setItems(impressions.items)

        // Restore previous selection
        Prefs.getPreferences(gallery.context).getString(gallery.prefKey, "").let {
            val selectedIndex = impressions.items.indexOfFirst { item -> item.name == it }
            // Without a match, the gallery keeps its current index.
            if (selectedIndex != -1) {
                gallery.activeIndex = selectedIndex
            }
        }
    }
}
