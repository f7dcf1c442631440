package app.navigation

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

class MenuItemClickListener(val fragment: NavigationFragment): Toolbar.OnMenuItemClickListener {
    /**
     * In selection mode, clicks are swallowed. Otherwise they go to the current fragment. Always
     * reports the click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (fragment.menuRes == null) {
            fragment.tabs?.currentFrag?.onOptionsItemSelected(item)
        }
        return true
    }
}
