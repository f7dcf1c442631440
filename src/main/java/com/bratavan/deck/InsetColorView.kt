/*
 * Lays out a horizontal row: a label with 10dp margins that fills the remaining width, then a 40dp
 * swatch that starts hidden. Setting `match` paints the row background with the match's Lab color
 * and sets the label from `buildLabel`. It shows the swatch, in the observation's color, only when
 * the match has an observation.
 */
package com.bratavan.deck

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.color.contrast.ColorMatch
import app.navigation.UIConfiguration

class InsetColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    styleAttr: Int = 0
) : LinearLayout(
    context, attrs,
    styleAttr
) {

    private val label: TextView = TextView(context)
    private val swatch: View = View(context)

    init {
        orientation = HORIZONTAL
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            resources.displayMetrics
        ).toInt()
        // A weight of 1 lets the label take whatever width the swatch leaves.
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f
        )
        layoutParams.setMargins(margin, margin, margin, margin)
        label.apply {
            this.textDirection = View.TEXT_DIRECTION_LOCALE
            typeface = UIConfiguration.instance.regularTypeface
        }
        addView(label, layoutParams)
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40f,
            resources.displayMetrics
        ).toInt()
        swatch.apply {
            this.visibility = GONE
        }
        addView(swatch, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    var match: ColorMatch? = null
        set(value) {
            field = value
            // A null match gives a white background and clears the label text.
            setBackgroundColor(value?.lab?.toColor()?.toArgb() ?: Color.WHITE)
            label.text = value?.buildLabel(context, value.lab)
            val observation = value?.observation
            // This is null when either the match or its observation is null, and both cases hide
            // the swatch.
            if (observation == null) {
                swatch.visibility = GONE
            } else {
                swatch.visibility = VISIBLE
                swatch.setBackgroundColor(observation.lab.toColor().toArgb())
            }
        }
}
