package app.navigation

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

class MenuItemClickListener(val fragment: NavigationFragment): Toolbar.OnMenuItemClickListener {
    /**
     * Clicks go to the current fragment, in selection mode too (the selection menu's items are
     * its own). Always reports the click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        fragment.navigator?.currentFrag?.onOptionsItemSelected(item)
        return true
    }
}
