package app.impression

/**
 * ImpressionFragment casts its ActiveIndexListener to this type and forwards index changes through
 * gallery.
 */
class GalleryListenerAdapter(val gallery: MatchDetailFragment) : ImpressionFragment.ActiveIndexListener
