package app.devices

import app.impression.CollectionsFragment
import base.util.ScanUtils

class SaveDevicesTask(
    private val scanner: ScanFragment,
    private val tabs: CollectionsFragment
) : Runnable {
    override fun run() {
        // Copies the selection so later tab changes do not alter activeCollections.
        scanner.activeCollections = ArrayList(tabs.selected)

        ScanUtils.getPreferences().edit().putStringSet(
            ScanFragment.ACTIVE_COLLECTIONS_KEY,
            HashSet(scanner.activeCollections.map { it.code })
        ).apply()

        // Re-matches the last scanned color against the new collections.
        scanner.setScannedColor(scanner.scannedColor, false)
    }
}
