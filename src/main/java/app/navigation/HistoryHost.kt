package app.navigation

/**
 * What a history (app.history) pops through: the Navigator.
 */
interface HistoryHost {
    /**
     * Pops up to count fragments, never the root, and returns how many it popped.
     */
    fun popBack(count: Int, changeHandler: ChangeHandler?): Int
}
