/*
 * Handles the toolbar navigation icon. It leaves selection mode first, then pops one fragment, and
 * at the root it calls backListener's onNavigateUp.
 */
package app.navigation

import android.view.View

class NavigateUpClickListener(val fragment: NavigationFragment): View.OnClickListener {
    override fun onClick(v: View) {
        if (fragment.menuRes != null) {
            fragment.setMenuRes(null)
        } else {
            if (fragment.navigator?.isRootFragment() == true) {
                fragment.backListener?.onNavigateUp(fragment)
            } else {
                fragment.popFragment(true)
            }
        }
    }
}
