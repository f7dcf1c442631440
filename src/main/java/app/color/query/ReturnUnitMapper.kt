/*
 * This maps any single rejection of combined promises to Unit.
 */
package app.color.query

import org.jdeferred.FailFilter
import org.jdeferred.multiple.OneReject

object ReturnUnitMapper : FailFilter<OneReject, Unit> {
    override fun filterFail(item: OneReject) { }
}
