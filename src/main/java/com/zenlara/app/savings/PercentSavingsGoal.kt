package com.zenlara.app.savings

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.PaydayChecklistItem
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Pure math for the "percent of income" savings mode: a monthly target
 * computed from the user's own recent income and a percentage they set.
 */
object PercentSavingsGoal {

    /**
     * Income sources that are not counted as earnings: transfers,
     * debt, `decimo` and `bono` are all excluded from [monthlyIncome].
     */
    private val NOT_EARNINGS = setOf(
        "transfer",
        "debt",
        "decimo",
        "bono",
    )

    /**
     * Monthly income: income rows whose source is not in [NOT_EARNINGS],
     * grouped by the month they occurred in (in [zone]) and summed.
     */
    fun monthlyIncome(expenses: List<Expense>, zone: ZoneId = ZoneId.systemDefault()): Map<YearMonth, Double> =
        expenses
            .filter { it.type == "income" && it.source !in NOT_EARNINGS }
            .groupBy { YearMonth.from(Timestamps.parse(it.occurredAt).atZone(zone).toLocalDate()) }
            .mapValues { (_, items) -> items.sumOf { it.amount } }

    /**
     * Trailing average of `monthlyIncome` over [months] complete months
     * *before* [month]. Months before the earliest recorded income are
     * excluded; months after it with no recorded income count as zero.
     */
    fun averageIncome(
        monthlyIncome: Map<YearMonth, Double>,
        month: YearMonth,
        months: Int = 3,
    ): Double {
        // Returning early also keeps min() from throwing on an empty key set.
        if (monthlyIncome.isEmpty() || months <= 0) return 0.0
        val firstRecordedMonth = monthlyIncome.keys.min()
        // For months = 3 and month = 2024-05, the window is April, March and February, never the
        // month itself.
        val window = (1..months)
            .map { month.minusMonths(it.toLong()) }
            .filter { !it.isBefore(firstRecordedMonth) }
        // Every window month falls before the first recorded income, so there is nothing to
        // average.
        if (window.isEmpty()) return 0.0
        // Divides by the filtered window size: with only two eligible months of 3000 and 0, the
        // average is 1500, not 1000.
        return window.sumOf { monthlyIncome[it] ?: 0.0 } / window.size
    }

    /**
     * A month whose actual income beats the trailing average carries
     * [percent] of the excess forward. A shortfall (actual below
     * average) carries zero, not a negative number.
     */
    fun carryOver(percent: Double, actualIncome: Double, averageIncome: Double): Double =
        ((actualIncome - averageIncome).coerceAtLeast(0.0)) * percent / 100.0

    /**
     * Base target, carry-in and average income at once: the base target
     * is [percent] of the average for [month], the carry-in comes from
     * the previous month's income against its own average.
     */
    fun planFor(
        percent: Double,
        monthlyIncome: Map<YearMonth, Double>,
        month: YearMonth,
        months: Int = 3,
    ): Plan {
        val avg = averageIncome(monthlyIncome, month, months)
        val prevMonth = month.minusMonths(1)
        // Carry-in needs a recorded income for the previous month and at least one recorded month
        // before it; a gap month gives zero rather than a shortfall.
        val carryIn = if (prevMonth in monthlyIncome && prevMonth.isAfter(monthlyIncome.keys.min())) {
            // The previous month is judged against its own trailing window, so one high month
            // carries forward only once.
            carryOver(percent, monthlyIncome[prevMonth] ?: 0.0, averageIncome(monthlyIncome, prevMonth, months))
        } else {
            0.0
        }
        // Example: percent 10, average 2000 and a carry-in of 50 give a base target of 200 and a
        // target of 250.
        return Plan(baseTarget = avg * percent / 100.0, carryIn = carryIn, averageIncome = avg)
    }

    data class Plan(val baseTarget: Double, val carryIn: Double, val averageIncome: Double) {
        /**
         * Carry-in is never negative, so the target is never below the base target.
         */
        val target: Double get() = baseTarget + carryIn
    }

    /**
     * Sum of the checked "percent_goal" [PaydayChecklistItem]s whose
     * payday falls inside [month]. Items not checked, of a different
     * `item_type`, or with an unparseable payday date are ignored.
     */
    fun markedInPaydays(items: List<PaydayChecklistItem>, month: YearMonth): Double =
        items
            .filter { it.itemType == "percent_goal" && it.checked }
            .filter { runCatching { YearMonth.from(LocalDate.parse(it.paydayDate)) == month }.getOrDefault(false) }
            .sumOf { it.amount }
}
