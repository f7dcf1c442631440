/*
 * Renders a label by painting a rounded rectangle and then the text into an offscreen bitmap,
 * which onDraw copies to the screen. Setting text updates the measured text bounds and requests
 * layout, because onMeasure sizes the view from those bounds plus padding. Setting text or color,
 * and any size change, rebuilds the bitmap, and the setters ignore unchanged values so that work
 * is not repeated.
 */
package com.bratavan.scan.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * Rounded background filled with [color], the text is cut out of it and stays transparent
 */
class DeviceLabel constructor(context: Context?, attr: AttributeSet?) : View(context, attr) {
    var text = ""
        set(value) {
            if (field == value) return
            field = value
            updateTextBounds()
            redraw()
        }

    var color = Color.BLACK
        set(value) {
            if (field == value) return
            field = value
            backgroundPaint.color = field
            redraw()
        }

    private val cornerRadius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        5f,
        resources.displayMetrics
    )
    private val textBounds = Rect()
    private val backgroundPaint = Paint()
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Holds the finished label; it is null until the view has a non-zero size.
     */
    private var bitmap: Bitmap? = null

    init {
        backgroundPaint.color = Color.BLACK
        backgroundPaint.style = Paint.Style.FILL

        textPaint.color = Color.BLACK
        textPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            12f,
            resources.displayMetrics
        )
        // SRC_OUT keeps the text only where the destination is transparent, so over the opaque
        // background the glyph pixels are cleared and the text becomes see-through.
        textPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)

        val horizontal = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            resources.displayMetrics
        ).toInt()
        val vertical = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4f,
            resources.displayMetrics
        ).toInt()
        this.setPadding(horizontal, vertical, horizontal, vertical)

        updateTextBounds()
    }

    override fun onDraw(canvas: Canvas?) {
        canvas?.drawBitmap(bitmap, 0f, 0f, null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, text bounds 60 pixels wide with 8 pixels of padding on each side need 76
        // pixels.
        val neededWidth = paddingLeft + textBounds.width() + paddingRight
        val neededHeight = paddingTop + textBounds.height() + paddingBottom
        val resolvedWidth = resolveSize(neededWidth, widthMeasureSpec)
        val resolvedHeight = resolveSize(neededHeight, heightMeasureSpec)
        setMeasuredDimension(resolvedWidth, resolvedHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        redraw()
    }

    // Named apart on the JVM from View's static resolveSize, which this one shadows.
    @JvmName("resolveContentSize")
    private fun resolveSize(contentSize: Int, measureSpec: Int): Int {
        val specMode = MeasureSpec.getMode(measureSpec)
        val specSize = MeasureSpec.getSize(measureSpec)
        return when (specMode) {
            MeasureSpec.EXACTLY -> specSize
            // With an AT_MOST limit of 50 pixels, the 76 needed above becomes 50; with no limit,
            // the content size is used.
            MeasureSpec.AT_MOST -> contentSize.coerceAtMost(specSize)
            else -> contentSize
        }
    }

    private fun redraw() {
        val w = width
        val h = height

        // The old bitmap is released before a new one is made; if the size is zero, the label is
        // left without a bitmap.
        bitmap?.recycle()
        bitmap = null

        if (w == 0 || h == 0) return

        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap!!)

        val left = 0f
        val top = 0f
        val right = width.toFloat()
        val bottom = height.toFloat()

        canvas.drawRoundRect(
            left, top, right, bottom,
            cornerRadius, cornerRadius, backgroundPaint
        )

        val x = width / 2f - textBounds.width() / 2f
        // Puts the baseline half the text height below the centre: a 40 pixel tall view with a 16
        // pixel text height gives y = 20 - 8 + 16 = 28.
        val y = height / 2f - textBounds.height() / 2f + textBounds.height()
        canvas.drawText(text, x, y, textPaint)
        // The bitmap reaches the screen only through onDraw, so the view must be invalidated after
        // the bitmap changes.
        invalidate()
    }

    private fun updateTextBounds() {
        textBounds.set(0, 0, Int.MAX_VALUE, Int.MAX_VALUE)
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        // The measured size depends on textBounds, so layout is requested whenever they change.
        requestLayout()
    }
}
