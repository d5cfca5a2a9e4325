package group.betterliving.nodemores

import kotlin.Pair
import kotlin.comparisons.compareValues

/** Orders pairs by their second value (the next ring time). */
class NextRingComparator<T> : Comparator<Pair<T, Long>> {
    /**
     * Ascending, so the earliest next ring time sorts first.
     */
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>) = compareValues(a.second, b.second)
}
