package app.impression

import c.b.a.e_2
import c.b.a.g_2

/**
 * Actually listens to spring changes
 */
internal class SpringListener(private val owner : ZoomImageView) : g_2    {

    override fun a(spring : e_2?) {}

    override fun b(spring : e_2)  {
        // Forwards the spring's current value to the pending update action, if any.
        owner.updateAction?.invoke(spring.e.a.toFloat())
    }

    override fun c(spring : e_2?) {}

    override fun d(spring : e_2?)  {
        // Drops the action so later spring updates no longer move the image.
        owner.updateAction = null
    }

}
