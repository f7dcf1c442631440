/*
 * Draws a battery icon as a stroked outline with a filled charge bar, all laid out in a fixed 5 by
 * 17 unit space that onDraw scales uniformly to the view. Setting charged or color triggers a
 * redraw, and color also recolours the outline paint. The fill is red whenever the clamped charge
 * is at or below the low threshold.
 */
package com.bratavan.scan.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import app.common.util.math.MathUtils
import app.navigation.UIConfiguration
import kotlin.math.max
import kotlin.math.min

class BatteryView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Charge fraction; values outside 0..1 are clamped when drawn, so 1.4 draws as a full bar.
     */
    var charged = 0f
        set(value) {
            field = value
            invalidate()
        }

    var color = UIConfiguration.instance.tintColor
        set(value) {
            field = value
            strokePaint.color = field
            invalidate()
        }

    /**
     * A charge of exactly 0.15 still counts as low and draws red.
     */
    private val lowThreshold = 0.15f

    private val path = Path()
    private val strokePaint = Paint()

    init {
        val cap = RectF(1.5f, 0.75f, 3.5f, 2.25f)
        path.addRect(cap, Path.Direction.CW)

        val frame = RectF(0.25f, 2.25f, 4.75f, 16.75f)
        path.addRect(frame, Path.Direction.CW)

        strokePaint.color = color
        // The stroke width is set in pixels on the paint, so it stays 0.5dp however far the path
        // is scaled.
        strokePaint.strokeWidth = TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, resources.displayMetrics)
        strokePaint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val scaledPath = Path(path)

        // Scale the 5x17 outline to fit the view
        val sx = width / 5f
        val sy = height / 17f
        // The smaller factor keeps the aspect ratio: a 100 by 170 pixel view gives sx 20 and sy
        // 10, so the outline is drawn at scale 10 in a 50 by 170 pixel area.
        val scale = sx.coerceAtMost(sy)
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        scaledPath.transform(matrix)

        canvas?.drawPath(scaledPath, strokePaint)

        val paint = Paint()
        paint.style = Paint.Style.FILL

        val charge = max(0f, min(1f, charged))
        if (charge <= lowThreshold) {
            paint.color = Color.RED
        } else {
            paint.color = color
        }

        // Charge fill, in the same units as the outline
        val y = MathUtils.mapRange(1f, charge, 13f, 3f)
        // The fill height is charge * 13 units; for example, 0.5 gives 6.5 units. The x range stays
        // inside the frame's 0.25..4.75.
        val rect = RectF(1.25f, y, 4f, charge * 13f + y)
        val batteryChgPath = Path()
        batteryChgPath.addRect(rect, Path.Direction.CW)
        batteryChgPath.transform(matrix)

        canvas?.drawPath(batteryChgPath, paint)
    }
}
