/*
 * Drops the combined reads' progress, so the chain reports no progress.
 */
package app.ble.cache

import org.jdeferred.ProgressFilter
import org.jdeferred.multiple.MasterProgress

/**
 * The reads' progress is not shown.
 */
internal object DeviceInfoProgressHandler : ProgressFilter<MasterProgress, Unit> {

    override fun filterProgress(progress: MasterProgress) {
    }
}
