package app.impression

/**
 * Moves the match detail's gallery to the viewer's index.
 */
class GalleryListenerAdapter(val fragment: MatchDetailFragment) : ImpressionFragment.ActiveIndexListener {
    override fun onIndexChanged(index: Int) {
        fragment.impressionGallery?.activeIndex = index
    }
}
