/*
 * Runnable that tells the gallery's listener, if any, that it is ready.
 */
package app.impression

import com.bratavan.deck.ImpressionGallery

class ActivationRunnable(private val gallery: ImpressionGallery) : Runnable {
    override fun run() {
        gallery.listener?.onReady()
    }
}
