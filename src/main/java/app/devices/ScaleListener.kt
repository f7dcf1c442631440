package app.devices

import com.facebook.rebound.Spring
import com.facebook.rebound.SpringListener

/**
 * Scales acceptButton uniformly by the gesture value. The other callbacks are no-ops.
 */
class ScaleListener internal constructor(private val fragment: ScanFragment) : SpringListener {
	override fun onSpringUpdate(gesture: Spring?) {
		// A null gesture throws here.
		val scale = gesture!!.currentValue
		fragment.acceptButton.scaleX = scale.toFloat()
		fragment.acceptButton.scaleY = scale.toFloat()
	}

	override fun onSpringActivate(p0: Spring?) {}

	override fun onSpringEndStateChange(p0: Spring?) {}

	override fun onSpringAtRest(p0: Spring?) {}
}
