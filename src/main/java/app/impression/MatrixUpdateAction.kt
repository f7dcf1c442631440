package app.impression

import android.graphics.Matrix
import kotlin.jvm.internal.Ref

internal class MatrixUpdateAction(private val owner : ZoomImageView, private val startValues : Ref.ObjectRef<FloatArray>, private val endValues : Ref.ObjectRef<FloatArray>) : ((Any?) -> Boolean) {
    override fun invoke(value : Any?) : Boolean  {
        // Throws ClassCastException unless the value is a Number.
        val progress = (value as Number).toFloat()
        val result = FloatArray(9).apply    {
            // The refs are read on every call, so new arrays stored in them take effect at the
            // next step.
            for(i in 0 until size)  {
                // Progress 1 gives startValues and 0 gives endValues; 0.25 gives 0.25 × start +
                // 0.75 × end.
                this[i] = startValues.element[i] * progress + endValues.element[i] * (1f - progress)
            }
        }
        val matrix = Matrix().apply { setValues(result) }
        owner.imageMatrix = matrix
        // the next gesture starts from what is shown
        owner.transform = matrix
        return true
    }
}
