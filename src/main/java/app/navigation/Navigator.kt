package app.navigation

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.history.HistoryBase
import app.history.NoopHistory

/**
 * The fragment stack that NavigationFragment drives: a root fragment and the fragments pushed over
 * it, in one container of a fragment manager. Only the top fragment is attached; the ones beneath
 * are detached and come back when it is popped. Pops go through the history, which hands them back
 * to popBack. The stack is kept in the saved state as its fragments' tags.
 */
class Navigator private constructor(builder: Builder) : HistoryHost {
    private val fragmentManager = builder.fragmentManager
    private val containerId = builder.containerId
    private val transactionListener = builder.transactionListener
    private val stack = ArrayList<Fragment>()
    /**
     * One stack, so there is no switch to record: the history only hands pops to popBack.
     */
    private val history: HistoryBase = NoopHistory(this)

    val currentFrag: Fragment?
        get() = stack.lastOrNull()

    init {
        val tags = builder.savedInstanceState?.getStringArrayList(EXTRA_FRAGMENT_STACK)
        if (tags != null) {
            // The fragment manager has restored the fragments themselves by now.
            tags.mapTo(stack) { fragmentManager.findFragmentByTag(it)!! }
        } else {
            val root = builder.rootListener!!.getRootFragment(0)
            fragmentManager.beginTransaction().add(containerId, root, "0").commit()
            stack.add(root)
            transactionListener?.onTabTransaction(root, 0)
        }
    }

    fun isRootFragment() = stack.size == 1

    fun pushFragment(fragment: Fragment, options: ChangeHandler?) {
        val transaction = transaction(options, false)
        currentFrag?.let { transaction.detach(it) }
        transaction.add(containerId, fragment, stack.size.toString()).commit()
        stack.add(fragment)
        transactionListener?.onFragmentTransaction(fragment, TransactionType.PUSH)
    }

    /**
     * Returns false at the root, where nothing is popped.
     */
    fun popFragment(options: ChangeHandler?): Boolean = history.popTo(1, options)

    /**
     * Pops every fragment above the root in one transaction.
     */
    fun clearStack(options: ChangeHandler?) {
        popBack(stack.size - 1, options)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArrayList(EXTRA_FRAGMENT_STACK, ArrayList(stack.map { it.tag }))
    }

    /**
     * Pops up to count fragments, never the root, and returns how many it popped (0 at the
     * root). Example: a stack of 3 with count 5 pops 2.
     */
    override fun popBack(count: Int, changeHandler: ChangeHandler?): Int {
        val popped = minOf(count, stack.size - 1)
        if (popped <= 0) return 0
        val transaction = transaction(changeHandler, true)
        repeat(popped) { transaction.remove(stack.removeAt(stack.size - 1)) }
        transaction.attach(stack.last()).commit()
        transactionListener?.onFragmentTransaction(stack.last(), TransactionType.POP)
        return popped
    }

    /**
     * A pop runs only the pop pair of animations: popEnter on the fragment shown again, popExit on
     * the ones removed.
     */
    private fun transaction(options: ChangeHandler?, popping: Boolean): FragmentTransaction {
        val transaction = fragmentManager.beginTransaction()
        options?.apply {
            if (popping) {
                transaction.setCustomAnimations(popEnterAnimation, popExitAnimation)
            } else {
                transaction.setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation)
            }
        }
        return transaction
    }

    companion object {
        private const val EXTRA_FRAGMENT_STACK = "EXTRA_FRAGMENT_STACK"

        /**
         * A saved state from onSaveInstanceState restores that stack; without one the root comes
         * from the root fragment listener.
         */
        fun newBuilder(savedInstanceState: Bundle?, fragmentManager: FragmentManager, containerId: Int) =
            Builder(savedInstanceState, fragmentManager, containerId)
    }

    class Builder internal constructor(
        internal val savedInstanceState: Bundle?,
        internal val fragmentManager: FragmentManager,
        internal val containerId: Int
    ) {
        internal var rootListener: RootFragmentListener? = null
        internal var transactionListener: TransactionListener? = null

        /**
         * The navigator keeps one stack, so only root 0 of the rootCount is asked for.
         */
        fun rootFragmentListener(listener: RootFragmentListener, rootCount: Int) = apply { rootListener = listener }

        fun transactionListener(listener: TransactionListener) = apply { transactionListener = listener }

        fun build() = Navigator(this)
    }

    interface RootFragmentListener {
        fun getRootFragment(index: Int): Fragment
    }

    interface TransactionListener {
        fun onTabTransaction(fragment: Fragment?, index: Int)
        fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType?)
    }

    enum class TransactionType { PUSH, POP }
}
