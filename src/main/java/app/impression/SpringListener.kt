/*
 * Drives owner.updateAction with the spring's current value on each update, and clears it once the
 * spring rests so a finished animation stops writing the matrix.
 */
package app.impression

import com.facebook.rebound.Spring

/**
 * Actually listens to spring changes
 */
internal class SpringListener(private val owner : ZoomImageView) : com.facebook.rebound.SpringListener    {

    override fun onSpringActivate(spring : Spring?) {}

    override fun onSpringUpdate(spring : Spring)  {
        owner.updateAction?.invoke(spring.currentValue.toFloat())
    }

    override fun onSpringEndStateChange(spring : Spring?) {}

    override fun onSpringAtRest(spring : Spring?)  {
        owner.updateAction = null
    }

}
