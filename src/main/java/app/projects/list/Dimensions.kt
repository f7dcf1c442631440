package app.projects.list

import android.util.TypedValue
import androidx.fragment.app.Fragment

/**
 * This many density-independent pixels, in the pixels of the fragment's display.
 */
fun Int.dp(fragment: Fragment): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), fragment.resources.displayMetrics)
