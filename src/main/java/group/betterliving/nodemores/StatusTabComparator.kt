/*
 * Orders pairs ascending by their Long second value alone.
 */
package group.betterliving.nodemores

import kotlin.Pair
import kotlin.comparisons.compareValues

class StatusTabComparator<T> : Comparator<Pair<T, Long>> {
    /**
     * Equal seconds give zero; first values never break the tie.
     */
    override fun compare(a: Pair<T, Long>, b: Pair<T, Long>) = compareValues(a.second, b.second)
}
