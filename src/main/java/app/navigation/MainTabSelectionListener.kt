/*
 * Routes tab bar events to its TabBarFragment. Selecting a tab switches to it, and tapping the
 * current tab again clears that tab's navigation stack.
 */
package app.navigation

import com.google.android.material.tabs.TabLayout

class MainTabSelectionListener(val owner: TabBarFragment) : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) {
        // Looked up by position, so owner.tabs must be in the same order as the tabs in the bar.
        val fragment = owner.tabs[tab.position].fragment
        if (fragment is NavigationFragment) {
            fragment.navigator?.clearStack(null)
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        owner.selectTab(tab.position)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }
}
