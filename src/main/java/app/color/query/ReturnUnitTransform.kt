/*
 * This discards the aggregate progress of combined promises and reports Unit progress instead.
 */
package app.color.query

import org.jdeferred.ProgressFilter
import org.jdeferred.multiple.MasterProgress

object ReturnUnitTransform : ProgressFilter<MasterProgress, Unit> {
    override fun filterProgress(item: MasterProgress) { }
}
