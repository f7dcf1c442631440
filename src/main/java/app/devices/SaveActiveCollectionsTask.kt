/*
 * Applies the collections picked in CollectionsFragment to the scan fragment. It stores the codes
 * in the scan preferences and re-matches the last scanned colour against the new selection.
 */
package app.devices

import app.impression.CollectionsFragment
import base.util.ScanUtils

class SaveActiveCollectionsTask(
    private val fragment: ScanFragment,
    private val collectionsFragment: CollectionsFragment
) : Runnable {
    override fun run() {
        // Copies the selection so later tab changes do not alter activeCollections.
        fragment.activeCollections = ArrayList(collectionsFragment.selected)

        // Only the codes are saved, as an unordered set. apply writes to disk in the background.
        ScanUtils.getPreferences().edit().putStringSet(
            ScanFragment.ACTIVE_COLLECTIONS_KEY,
            HashSet(fragment.activeCollections.map { it.code })
        ).apply()

        // Re-matches the last scanned color against the new collections.
        fragment.setScannedColor(fragment.scannedColor, false)
    }
}
