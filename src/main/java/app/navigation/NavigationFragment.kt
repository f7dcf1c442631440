/*
 * Wraps a Navigator stack of child fragments under a toolbar and routes back, up and menu events
 * through it. onCreate builds the Navigator on childFragmentManager with this fragment as root and
 * transaction listener. After that, every push, pop or tab change clears menuRes and rebuilds the
 * toolbar through updateToolbar. dispatchVisibility registers the fragment with a back-pressed
 * host only while userVisible and resumed are both true.
 */
package app.navigation

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.auth.Translation
import com.bratavan.R

/**
 * Hosts a Navigator stack with a single root fragment. It also owns the toolbar, whose
 * menu switches to a selection menu while menuRes is set.
 */
class NavigationFragment : Fragment(), BackPressedListener, Navigator.RootFragmentListener, Navigator.TransactionListener {
    /**
     * This is null until onCreate, and every use is null-safe, so earlier calls do nothing.
     */
    internal var navigator: Navigator? = null
    /**
     * Generated once per instance (a restored one takes the saved id). It is used as the
     * Navigator container id and assigned to the content view in onCreateView, so the two always
     * match.
     */
    private var containerViewId = View.generateViewId()

    /**
     * It is consulted only once nothing is left to pop; when it is null, back at the root is not
     * consumed.
     */
    var backListener: NavigationListener? = null
    /**
     * A non-null value means selection mode and is the menu resource the current MenuHost
     * inflates; every transaction resets it to null.
     */
    internal var menuRes: Int? = null

    /**
     * This is used only at the root and outside selection mode; null removes the icon there.
     */
    var navigationIconRes: Int? = null
    internal var priority = 0
    /**
     * The state the background transition last ran to, so the transition starts or reverses only
     * when it changes.
     */
    private var toolbarHighlighted = false
    private var toolbarVisible = true
    private var resumed = false
    /**
     * Setting this does not dispatch by itself; the caller must call dispatchVisibility
     * afterwards.
     */
    var userVisible = true
    /**
     * This makes dispatchVisibility act only on changes, so addListener and removeListener each
     * run once per transition.
     */
    private var dispatchedVisible = false
    private var toolbar: Toolbar? = null
    private var titleView: ToolbarTitleView? = null
    private var rootFragment = Fragment()
    private val containerKey = "EXTRA_CONTAINER_ID"

    companion object {
        fun newInstance(rootFragment: Fragment, priority: Int): NavigationFragment {
            val fragment = NavigationFragment()
            fragment.priority = priority
            fragment.rootFragment = rootFragment

            return fragment
        }

        /**
         * Starts from the parent, so a NavigationFragment passed in never returns itself; returns
         * null when no ancestor matches.
         */
        tailrec fun findParent(from: Fragment): NavigationFragment? {
            val parent = from.parentFragment ?: return null
            return if (parent is NavigationFragment) parent else findParent(parent)
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        dispatchVisibility()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        dispatchVisibility()
    }

    /**
     * The order matters: on a three-deep stack in selection mode, the first back only leaves
     * selection and the second one pops. It returns false at the root with no listener, so the
     * host can handle it.
     */
    override fun handleBackPressed(): Boolean {
        if (menuRes != null) {
            setMenuRes(null)
            return true
        }
        if (popFragment(true)) {
            return true
        }
        backListener?.let {
            return it.onBackPressed(this)
        }
        return false
    }

    fun dispatchVisibility() {
        // For example, a resumed fragment with userVisible false yields false, which removes it
        // from its host if it was added.
        val newVisibility = userVisible && resumed
        if (dispatchedVisible != newVisibility) {
            dispatchedVisible = newVisibility
            if (dispatchedVisible) {
                // Registers with the nearest BackPressedListenerHost ancestor fragment. The activity is
                // used only when no ancestor is one.
                var parent = parentFragment
                while (parent != null) {
                    if (parent is BackPressedListenerHost) {
                        parent.addListener(this)
                        return
                    }
                    parent = parent.parentFragment
                }
                if (activity is BackPressedListenerHost) {
                    (activity as BackPressedListenerHost).addListener(this)
                }
            } else {
                // Removal repeats the same ancestor search, so it reaches the same host as the add
                // did as long as the hierarchy has not changed.
                var parent = parentFragment
                while (parent != null) {
                    if (parent is BackPressedListenerHost) {
                        parent.removeListener(this)
                        return
                    }
                    parent = parent.parentFragment
                }
                if (activity is BackPressedListenerHost) {
                    (activity as BackPressedListenerHost).removeListener(this)
                }
            }
        }
    }

    fun updateToolbar() {
        // The method returns early while the fragment is detached. The title is cleared when the
        // current fragment is not a TitleProvider or has no title.
        context ?: return
        (navigator?.currentFrag as? TitleProvider)?.title?.let {
            titleView?.setTitle(it, false)
        } ?: run {
            titleView?.setTitle(null, false)
        }

        val highlighted = menuRes != null
        if (highlighted != toolbarHighlighted) {
            toolbarHighlighted = highlighted
            if (toolbarHighlighted) {
                (toolbar?.background as? TransitionDrawable)?.startTransition(200)
            } else {
                (toolbar?.background as? TransitionDrawable)?.reverseTransition(200)
            }
        }
        val menu = toolbar?.menu
        menu?.let {
            val current = navigator?.currentFrag
            // The menu is rebuilt from scratch each time. The selection menu is used only when the
            // current fragment is a MenuHost; otherwise it gets the fragment's own options menu.
            it.clear()
            val res = menuRes
            if (res != null && current is MenuHost) {
                current.inflateMenu(res, it, activity!!.menuInflater)
            } else {
                current?.onCreateOptionsMenu(it, activity!!.menuInflater)
            }
            // Titles go through Translation.translate, covering one level of submenus.
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.title = Translation.translate(item.title.toString())

                if (item.hasSubMenu()) {
                    val subMenu = item.subMenu
                    for (y in 0 until subMenu.size()) {
                        val item = subMenu.getItem(y)
                        item.title = Translation.translate(item.title.toString())
                    }
                }
            }
        }
        // At the root outside selection mode the icon comes from navigationIconRes; everywhere
        // else the back arrow shows, which NavigateUpClickListener handles.
        if (navigator?.isRootFragment() == true && menuRes == null) {
            navigationIconRes?.let {
                toolbar?.setNavigationIcon(it)
            } ?: run {
                toolbar?.navigationIcon = null
            }
        } else {
            toolbar?.setNavigationIcon(R.drawable.arrow_back)
        }

    }

    /**
     * Returns false and does nothing at the root or before navigator exists.
     */
    fun popFragment(animate: Boolean): Boolean {
        var popped = false
        navigator?.let {
            if (!it.isRootFragment()) {
                val builder = ChangeHandler.newBuilder()
                if (animate) {
                    // Enter and exit stay 0, so only the pop animations play.
                    builder.customAnimations(0, 0, R.anim.navigation_disappear_enter, R.anim.navigation_disappear_exit)
                }
                it.popFragment(builder.build())
                popped = true
            }
        }
        return popped
    }

    /**
     * With no navigator nothing is pushed, but the fragment's exitTransition is still cleared.
     */
    fun pushFragment(fragment: Fragment, animate: Boolean) {
        val builder = ChangeHandler.newBuilder()
        if (animate) {
            builder.customAnimations(R.anim.navigation_appear_enter, R.anim.navigation_appear_exit)
        }
        navigator?.also {
            it.pushFragment(fragment, builder.build())
        }
        fragment.exitTransition = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing savedInstanceState lets the Navigator restore the stack. The container id must
        // already be containerViewId.
        savedInstanceState?.let { containerViewId = it.getInt(containerKey) }
        val navigationBuilder = Navigator.newBuilder(savedInstanceState, childFragmentManager, containerViewId)
        navigationBuilder.transactionListener(this)
        // This declares a single root; getRootFragment returns rootFragment for any index.
        navigationBuilder.rootFragmentListener(this, 1)
        navigator = navigationBuilder.build()
        // This routes the home item to onOptionsItemSelected below.
        setHasOptionsMenu(true)
    }

    override fun getRootFragment(index: Int): Fragment = rootFragment

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The id is saved so that onCreate can restore it before building the Navigator.
        outState.putInt(containerKey, containerViewId)
        navigator?.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_navigation, container, false)

        root.findViewById<View>(R.id.fragment_navigation_content).also {
            // The layout id is replaced so Navigator transactions target this instance's container.
            it.id = containerViewId
            it.setBackgroundColor(UIConfiguration.instance.tintHsvColor)
        }

        toolbar = root.findViewById(R.id.fragment_navigation_toolbar)
        toolbar!!.let {
            it.setNavigationOnClickListener(NavigateUpClickListener(this))
            titleView = ToolbarTitleView(context!!)
            val params = Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL)
            it.addView(titleView, params)
            it.setOnMenuItemClickListener(MenuItemClickListener(this))
            it.visibility = if (!toolbarVisible) View.GONE else View.VISIBLE
        }
        // This runs after toolbar and titleView are assigned; earlier calls skip these views
        // through their null checks.
        updateToolbar()

        return root
    }

    /**
     * The home item goes through the same chain as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                return handleBackPressed()
            }
        }
        return false
    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        // Any navigation leaves selection mode.
        menuRes = null
        updateToolbar()
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: Navigator.TransactionType?) {
        menuRes = null
        updateToolbar()
        // The focused view loses focus, and the keyboard is hidden for its window.
        activity?.currentFocus?.let {
            it.clearFocus()
            val im = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun setMenuRes(res: Int?) {
        // Setting the same value again is a no-op. When the current fragment is not a MenuHost,
        // menuRes stays unchanged.
        if (menuRes == res) {
            return
        }
        val current = navigator?.currentFrag
        if (current is MenuHost) {
            menuRes = res
            updateToolbar()
            // When selection ends, the fragment is told after the toolbar has already switched
            // back.
            if (res == null) {
                current.selectNone(false, true)
            }
        }
    }

    interface TitleProvider {
        val title: CharSequence?
    }

    /**
     * Fragments that provide a selection menu: inflateMenu fills the toolbar while menuRes is set,
     * selectNone(false, animate) ends their selection mode.
     */
    interface MenuHost {
        fun inflateMenu(menuRes: Int, menu: Menu, inflater: MenuInflater)
        fun selectNone(selecting: Boolean, animate: Boolean)
    }

    interface NavigationListener {
        fun onBackPressed(fragment: NavigationFragment): Boolean
        fun onNavigateUp(fragment: NavigationFragment)
    }
}
