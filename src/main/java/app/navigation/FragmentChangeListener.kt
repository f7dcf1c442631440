/*
 * Callback for a completed fragment change, with a separate signal for a cancelled one.
 */
package app.navigation

import androidx.fragment.app.Fragment

interface FragmentChangeListener {
    fun onFragmentChanged(fragment: Fragment)
    fun onCancelled()
}
