package app.navigation

import java.util.Comparator

class FragmentOrderComparator<T> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        // Arguments are swapped, so items sort by containerId in descending order. Elements that
        // are not NavigationFragment throw ClassCastException.
        return compareValues((rhs as NavigationFragment).containerId, (lhs as NavigationFragment).containerId)
    }
}
