/*
 * Card view with a colored swatch area above a two-line title, plus a ripple layer on top. The
 * constructor builds the view tree: a vertical column holds contentFrame, which fills the height
 * the title leaves, and titleView below it. A ripple view is added last. setMatch paints
 * contentFrame with the match's color in a shape rounded only at the top. When the match has an
 * observation, it shows a strip at the right end filled with the observation's color. It also sets
 * the title from the match's label. A null match gives a black swatch, a hidden strip and no title
 * text.
 */
package app.impression

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.color.contrast.ColorMatch
import app.navigation.UIConfiguration

class CollectionCardView : FrameLayout {
    val titleView: TextView
    val contentFrame: FrameLayout
    val indicatorView: View

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):super(context, attrs, defStyleAttr){
        titleView = TextView(context)
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setBackground(context.getDrawable(R.drawable.color_view_background))
        elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
        contentFrame = FrameLayout(context)
        // A height of 0 with weight 1 lets contentFrame take whatever height remains after
        // titleView is measured at WRAP_CONTENT.
        column.addView(contentFrame, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        val indicatorSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, context.resources.displayMetrics).toInt()
        indicatorView = View(context)
        indicatorView.visibility = View.GONE
        // The strip is 40dp wide, full height and pinned to the end edge. It stays GONE until
        // setMatch sees an observation.
        contentFrame.addView(indicatorView, LayoutParams(indicatorSize, LayoutParams.MATCH_PARENT, Gravity.END))
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics).toInt()
        titleView.setPadding(padding, padding, padding, padding)
        titleView.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        // Fixing the title at exactly two lines keeps every card the same height, whether its
        // label is short or long.
        titleView.minLines = 2
        titleView.maxLines = 2
        titleView.typeface = UIConfiguration.instance.regularTypeface
        column.addView(titleView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The ripple view is added after the column, so it draws over both the swatch and the
        // title.
        val rippleView = View(context)
        rippleView.background = context.getDrawable(R.drawable.color_view_ripple)
        addView(rippleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }


    fun setMatch(colorMatch: ColorMatch?) {
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)

        // The eight radii are x,y pairs for top-left, top-right, bottom-right and bottom-left.
        // Here only the top two corners are rounded, by 8dp.
        val paletteBg = ShapeDrawable(
            RoundRectShape(
                floatArrayOf(
                    radius, radius,
                    radius, radius,
                    0f, 0f,
                    0f, 0f
                ), null, null
            )
        )
        paletteBg.paint.style = Paint.Style.FILL
        // A null anywhere in this chain falls back to black.
        paletteBg.paint.color = colorMatch?.color?.lab?.toColor()?.toArgb() ?: Color.BLACK
        contentFrame.background = paletteBg

        val observation = colorMatch?.observation
        if(observation == null) {
            indicatorView.visibility = View.GONE
        } else {
            indicatorView.visibility = View.VISIBLE
            // Only the top-right corner is rounded, so the strip follows the swatch's rounded
            // corner at the end edge.
            val deltaBg = ShapeDrawable(
                RoundRectShape(
                    floatArrayOf(
                        0f, 0f,
                        radius, radius,
                        0f, 0f,
                        0f, 0f
                    ), null, null
                )
            )
            deltaBg.paint.style = Paint.Style.FILL
            deltaBg.paint.color = observation.lab.toColor().toArgb()
            indicatorView.background = deltaBg
        }

        titleView.text = colorMatch?.buildLabel(context, null)
    }
}
