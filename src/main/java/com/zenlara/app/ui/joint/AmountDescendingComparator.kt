package com.zenlara.app.ui.joint

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Sorts balance entries by amount descending, deficits sinking
 * to the bottom.
 */
internal class AmountDescendingComparator : Comparator<Map.Entry<String, Double>> {
    /**
     * Arguments are swapped so larger balances come first; e.g. 12.5, 0.0, -8.0.
     */
    override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>): Int =
        compareValues(b.value, a.value)
}
