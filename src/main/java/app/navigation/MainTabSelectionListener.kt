package app.navigation

import com.google.android.material.tabs.TabLayout

class MainTabSelectionListener(val owner: TabBarFragment) : TabLayout.c_2 {
    override fun a(tab: TabLayout.f_2) {
        val fragment = owner.tabs[tab.d].fragment
        // Fragments other than NavigationFragment are left untouched.
        if (fragment is NavigationFragment) {
            fragment.tabs?.a(null as c.f.a.e_2?)
        }
    }

    override fun b(tab: TabLayout.f_2) {
        owner.selectTabFrom(tab.d)
    }

    override fun c(tab: TabLayout.f_2) {
    }
}
