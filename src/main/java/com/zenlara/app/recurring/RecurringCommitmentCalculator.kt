/*
 * Adds up the recurring commitments that fall inside a period, and splits expenses charged twice a
 * month into one entry per day with proportional amounts.
 */
package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import java.time.LocalDate
import java.time.YearMonth

object RecurringCommitmentCalculator {

    fun committedAmount(
        recurring: List<RecurringExpense>,
        periodStart: LocalDate,
        periodEnd: LocalDate
    ): Double {
        var total = 0.0
        var monthCursor = periodStart.withDayOfMonth(1)
        // The cursor starts on the first of periodStart's month and steps a month at a time until
        // it passes periodEnd, so partial months at both ends are visited.
        while (!monthCursor.isAfter(periodEnd)) {
            for (r in recurring.filter { it.active }) {
                // Undated recurring expenses count their monthly equivalent every month
                val sinFecha = !FrecuenciaDeRecurrente.tieneFecha(r)
                // Dated expenses are skipped in months that FrecuenciaDeRecurrente.cobraEn does
                // not accept.
                if (!sinFecha && !FrecuenciaDeRecurrente.cobraEn(r, YearMonth.from(monthCursor))) continue
                val day = monthCursor.withDayOfMonth(
                    minOf(r.dayOfMonth, monthCursor.lengthOfMonth())
                )
                // The window excludes periodStart and includes periodEnd. For a period from the
                // 1st to the 15th, a charge on the 1st is not counted but one on the 15th is.
                if (day.isAfter(periodStart) && !day.isAfter(periodEnd)) {
                    // Undated entries add their mensual equivalent; dated ones add their full
                    // amount.
                    total += if (sinFecha) FrecuenciaDeRecurrente.mensual(r) else r.amount
                }
            }
            monthCursor = monthCursor.plusMonths(1)
        }
        return total
    }

    fun expandSplitRecurring(
        recurring: List<RecurringExpense>,
        slot1Share: Double,
        slot2Share: Double
    ): List<RecurringExpense> = recurring.flatMap { r ->
        if (r.secondDayOfMonth == null) {
            listOf(r)
        } else {
            // Clearing secondDayOfMonth stops the copies from being split again. For example, an
            // amount of 100 with shares of 0.4 and 0.6 yields 40 on dayOfMonth and 60 on the
            // second day.
            listOf(
                r.copy(amount = r.amount * slot1Share, secondDayOfMonth = null),
                r.copy(dayOfMonth = r.secondDayOfMonth, amount = r.amount * slot2Share, secondDayOfMonth = null)
            )
        }
    }
}
