package app.navigation

/**
 * Handlers asked when Back is pressed. PermissionActivity keeps them in a set, so adding one twice
 * has no effect.
 */
interface BackPressedListenerHost {
    fun addListener(listener: BackPressedListener)
    fun removeListener(listener: BackPressedListener)
}
