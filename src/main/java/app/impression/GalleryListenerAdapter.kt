package app.impression

/**
 * Moves the match detail's gallery to the viewer's index.
 */
class GalleryListenerAdapter(val gallery: MatchDetailFragment) : ImpressionFragment.ActiveIndexListener {
    override fun onIndexChanged(index: Int) {
        gallery.impressionGallery?.activeIndex = index
    }
}
