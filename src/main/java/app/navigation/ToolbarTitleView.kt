/*
 * A toolbar title that shows the logo image when the title is null, and otherwise single-line,
 * centred, bold text. Each setTitle call builds a new child, adds it and then removes the previous
 * one, so one title child remains after every call. init starts with the logo.
 */
package app.navigation

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class ToolbarTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    companion object {
        /**
         * Generated once per process and shared by every instance. Only the logo ImageView
         * receives it.
         */
        val viewId: Int = View.generateViewId()
    }

    private var titleView: View? = null

    fun setTitle(title: CharSequence?, subTitle: Boolean) {
        // The old child is captured before titleView is replaced, so it can be removed after the
        // new one is added.
        val current = titleView

        if (title == null) {
            titleView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageResource(R.drawable.nav_logo)
                id = viewId
                adjustViewBounds = true
                // ImageView is not a ViewGroup, so addView and removeView inside apply resolve to
                // this FrameLayout, while this refers to the new ImageView.
                addView(this, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                // The new view is added before the old one is removed, so the bar is never left
                // empty. On the first call nothing is removed.
                if (current != null) {
                    removeView(current)
                }
            }
        } else {
            titleView = TextView(context).apply {
                text = title

                gravity = Gravity.CENTER
                // The size is in dip, not sp, so the title ignores the user's font scale setting.
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                // Reading instance here loads UIConfiguration lazily on the first text title.
                typeface = UIConfiguration.instance.boldTypeface
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // toInt is needed because the ARGB literal exceeds Int.MAX_VALUE and is typed as
                // Long.
                setTextColor(0xFF222222.toInt())

                addView(this, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                if (current != null) {
                    removeView(current)
                }
            }
        }
    }

    init {
        setTitle(null, false)
    }
}
