package com.zenlara.app.ui.joint

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Comparator ordering expenses by `occurredAt` newest-first. Both sides are
 * parsed via [Timestamps.parse] so the comparison is chronological instead of
 * string-lexicographic.
 */
internal class OccurredAtDescendingComparator : Comparator<Expense> {
    /**
     * Arguments are swapped (b before a) so later timestamps sort first; compareValues places null
     * below any value.
     */
    override fun compare(a: Expense, b: Expense): Int =
        compareValues(Timestamps.parse(b.occurredAt), Timestamps.parse(a.occurredAt))
}
