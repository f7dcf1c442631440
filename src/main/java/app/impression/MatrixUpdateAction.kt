/*
 * One animation step of a ZoomImageView matrix. It blends two sets of nine matrix values by spring
 * progress, then shows the result and makes it the working transform.
 */
package app.impression

import android.graphics.Matrix

internal class MatrixUpdateAction(private val owner : ZoomImageView, private val startValues : FloatArray, private val endValues : FloatArray) : ((Float) -> Boolean) {
    override fun invoke(progress : Float) : Boolean  {
        val result = FloatArray(9).apply    {
            for(i in 0 until size)  {
                // At progress 1 the result is startValues and at 0 it is endValues; at 0.25 each
                // entry is 0.25·start + 0.75·end.
                this[i] = startValues[i] * progress + endValues[i] * (1f - progress)
            }
        }
        val matrix = Matrix().apply { setValues(result) }
        owner.imageMatrix = matrix
        // the next gesture starts from what is shown
        owner.transform = matrix
        return true
    }
}
