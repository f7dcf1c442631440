package app.main.projects

import com.bratavan.duluxcz.android.R

/**
 * Drawables the project views paint with.
 */
object Drawables {

    /**
     * A tileable bitmap: its alpha is the pattern of a project with no colours.
     */
    val pattern_empty = R.drawable.pattern_empty
}
