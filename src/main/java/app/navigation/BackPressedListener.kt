package app.navigation

/**
 * A stack that Back can reach: true when it used the press.
 */
interface BackPressedListener {
    fun handleBackPressed(): Boolean
}
