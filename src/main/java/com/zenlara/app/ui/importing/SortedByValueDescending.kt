/*
 * Comparator that orders map entries by their Int values, largest first.
 */
package com.zenlara.app.ui.importing

import kotlin.comparisons.compareValues

private class SortedByValueDescending<T> : Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int = compareValues(b.value, a.value)
}
