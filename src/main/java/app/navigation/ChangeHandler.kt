package app.navigation

/**
 * The animations of a Navigator change: enter and exit for a push, popEnter and popExit for a pop
 * (0 is none).
 */
class ChangeHandler private constructor(
    val enterAnimation: Int,
    val exitAnimation: Int,
    val popEnterAnimation: Int,
    val popExitAnimation: Int
) {
    class Builder {
        private var animations = intArrayOf(0, 0, 0, 0)

        fun customAnimations(enter: Int, exit: Int, popEnter: Int = 0, popExit: Int = 0) =
            apply { animations = intArrayOf(enter, exit, popEnter, popExit) }

        fun build() = ChangeHandler(animations[0], animations[1], animations[2], animations[3])
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
