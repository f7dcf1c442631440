/*
 * Pairs the presented fragment with its wrapper; the presenter registers it and SheetCallback
 * unregisters it.
 */
package app.navigation

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class SheetFragmentCallback(val fragment: Fragment, val view: View): FragmentManager.FragmentLifecycleCallbacks()
