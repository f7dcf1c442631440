package app.navigation

import java.util.Comparator

class FragmentOrderComparator<T> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        // Arguments are swapped, so items sort by priority in descending order. Elements that
        // are not NavigationFragment throw ClassCastException.
        return compareValues((rhs as NavigationFragment).priority, (lhs as NavigationFragment).priority)
    }
}
