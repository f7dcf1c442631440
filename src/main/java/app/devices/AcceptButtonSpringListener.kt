/*
 * Animates the scan fragment's accept button by setting its scale from a rebound spring on every
 * update, so it grows and shrinks with the spring's motion.
 */
package app.devices

import com.facebook.rebound.Spring
import com.facebook.rebound.SpringListener

/**
 * Scales acceptButton uniformly by the spring value. The other callbacks are no-ops.
 */
class AcceptButtonSpringListener internal constructor(private val fragment: ScanFragment) : SpringListener {
	override fun onSpringUpdate(spring: Spring?) {
		// A null spring throws here.
		val scale = spring!!.currentValue
		// The same value on both axes keeps the button's proportions while it scales.
		fragment.acceptButton.scaleX = scale.toFloat()
		fragment.acceptButton.scaleY = scale.toFloat()
	}

	override fun onSpringActivate(p0: Spring?) {}

	override fun onSpringEndStateChange(p0: Spring?) {}

	override fun onSpringAtRest(p0: Spring?) {}
}
