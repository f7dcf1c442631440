package app.devices

/**
 * Scales acceptButton uniformly by the gesture value. The other callbacks are no-ops.
 */
class ScaleListener internal constructor(private val fragment: ScanFragment) : c.b.a.g_2 {
	override fun b(gesture: c.b.a.e_2?) {
		// A null gesture throws here.
		val scale = gesture!!.e.a
		fragment.acceptButton.scaleX = scale.toFloat()
		fragment.acceptButton.scaleY = scale.toFloat()
	}

	override fun a(p0: c.b.a.e_2?) {}

	override fun c(p0: c.b.a.e_2?) {}

	override fun d(p0: c.b.a.e_2?) {}
}
