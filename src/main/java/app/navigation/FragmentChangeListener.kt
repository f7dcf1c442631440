package app.navigation

/**
 * Told when the shown fragment changes, or when the change is cancelled.
 */
interface FragmentChangeListener {
    fun onFragmentChanged(fragment: b.k.a.h)
    fun onCancelled()
}
