/*
 * Shows one child fragment at a time under a TabLayout, inside a content view whose id is
 * generated at runtime. `tabs` must be set before `onCreate`. On a fresh start that method selects
 * tab 0; otherwise it rebuilds every tab from its saved Bundle and reselects the saved index.
 * `selectTab` swaps fragments in one child transaction. `onCreateView` then builds one icon per
 * tab, marks the current tab selected and only afterwards installs the selection listener.
 */
package app.navigation

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bratavan.R
import com.google.android.material.tabs.TabLayout

class TabBarFragment : Fragment() {

  /**
   * Stays null until the first `selectTab`; `indexOf` on a null current tab yields -1 in both save
   * and view creation.
   */
  private var currentTab: Tab? = null
  private lateinit var tabBar: TabLayout
  private lateinit var contentView: View
  private val tabsKey = "T"
  private val selectedKey = "C"
  /**
   * Generated once per fragment instance. `onCreateView` gives this id to the content view, which
   * is where `selectTab` adds fragments.
   */
  private val containerId = View.generateViewId()
  var tabs: List<Tab> = emptyList()

  /**
   * `attached` records whether the fragment was already added to the child manager, which decides
   * between add and attach in `selectTab`.
   */
  class Tab(val fragment: Fragment, val iconEnabled: Int, val iconSelected: Int) {

    var attached = false

    companion object {

      private const val TAB_FRAGMENT_KEY = "F"
      private const val TAB_CLASS_KEY = "C"
      private const val TAB_ICON_ENABLED_KEY = "N"
      private const val TAB_ICON_SELECTED_KEY = "H"

      /**
       * Recreates the saved class by name, with the saved state passed as its arguments.
       * `attached` starts false again, so the first selection after a restore adds the fragment
       * anew.
       */
      fun restore(context: Context, bundle: Bundle): Tab {
        val fragmentState = bundle.getParcelable<Bundle>(TAB_FRAGMENT_KEY)!!
        return Tab(
            fragment = Fragment.instantiate(
                context,
                bundle.getString(TAB_CLASS_KEY),
                fragmentState
            ),
            iconEnabled = bundle.getInt(TAB_ICON_ENABLED_KEY),
            iconSelected = bundle.getInt(TAB_ICON_SELECTED_KEY)
        )
      }
    }

    // Calls the fragment's `onSaveInstanceState` directly and stores its class name so `restore`
    // can instantiate it again.
    fun save(bundle: Bundle) {
      val fragmentState = Bundle()
      fragment.onSaveInstanceState(fragmentState)
      bundle.putParcelable(TAB_FRAGMENT_KEY, fragmentState)
      bundle.putString(TAB_CLASS_KEY, fragment.javaClass.name)
      bundle.putInt(TAB_ICON_ENABLED_KEY, iconEnabled)
      bundle.putInt(TAB_ICON_SELECTED_KEY, iconSelected)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A fresh start needs at least one tab, since `tabs[0]` is read.
    if (savedInstanceState == null) {
      selectTab(0)
    } else {
      // A restore replaces whatever list the caller assigned.
      tabs = savedInstanceState.getParcelableArray(tabsKey)!!
          .map { Tab.restore(context!!, it as Bundle) }
      selectTab(savedInstanceState.getInt(selectedKey))
    }
  }

  fun selectTab(index: Int) {
    // An index outside `tabs` throws here, before any transaction starts.
    val nextTab = tabs[index]
    val transaction = childFragmentManager.beginTransaction()
    // Detach keeps the old fragment in the manager but drops its view, so a later attach can bring
    // it back.
    currentTab?.let {
      transaction.detach(it.fragment)
    }
    if (nextTab.attached) {
      // Attach will only work if we had previously attached.
      transaction.attach(nextTab.fragment)
    } else {
      // Add to the container for the first time.
      nextTab.attached = true
      transaction.add(containerId, nextTab.fragment, null)
    }
    currentTab = nextTab
    // Commit is asynchronous, so the swap happens on a later pass, after `currentTab` has already
    // moved.
    transaction.commit()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // Each tab writes into its own Bundle, and the array type matches the `getParcelableArray`
    // read in `onCreate`.
    outState.putParcelableArray(tabsKey, tabs.map { tab -> Bundle().also { tab.save(it) } }.toTypedArray<Parcelable>())
    outState.putInt(selectedKey, tabs.indexOf(currentTab))
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    contentView = inflater.inflate(R.layout.fragment_tab_bar, container, false)
    tabBar = contentView.findViewById(R.id.fragment_tab_bar_bar)
    // Retargets the layout's content view to `containerId`, so both pending and later adds land
    // inside it.
    contentView.findViewById<View>(R.id.fragment_tab_bar_content).id = containerId
    for ((i, tab) in tabs.withIndex()) {
      // StateListDrawable uses the first state that matches, so selected is checked before
      // enabled. A selected, enabled tab shows `iconSelected`; an unselected one shows
      // `iconEnabled`.
      val icon = StateListDrawable()
      icon.addState(intArrayOf(android.R.attr.state_selected), ContextCompat.getDrawable(context!!, tab.iconSelected))
      icon.addState(intArrayOf(android.R.attr.state_enabled), ContextCompat.getDrawable(context!!, tab.iconEnabled))
      val view = AppCompatImageView(context, null, 0)
      view.scaleType = ImageView.ScaleType.CENTER
      // Tints both icon states white.
      view.setColorFilter(Color.WHITE)
      view.setImageDrawable(icon)
      view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
      // The tag holds the tab's position in `tabs`.
      view.tag = i
      val tabItem = tabBar.newTab()
      tabItem.setCustomView(view)
      tabBar.addTab(tabItem)
    }
    // The bar shows the tab shown, before it listens.
    tabBar.getTabAt(tabs.indexOf(currentTab))?.select()
    tabBar.addOnTabSelectedListener(MainTabSelectionListener(this))
    return contentView
  }
}
