/*
 * Spreads an amount that must be set aside evenly across the paydays before its charge date. An
 * optional monthly fee is added for each whole month until the target.
 */
package com.zenlara.app.recurring

import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.payday.PaydayCalculator
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object RecurringProvisioningCalculator {

    fun nextChargeDate(dayOfMonth: Int, today: LocalDate): LocalDate {
        val thisMonth = today.withDayOfMonth(minOf(dayOfMonth, today.lengthOfMonth()))
        // A charge date equal to today is still this month's; the next month is clamped the same
        // way.
        if (!thisMonth.isBefore(today)) return thisMonth
        val nextMonth = today.plusMonths(1)
        return nextMonth.withDayOfMonth(minOf(dayOfMonth, nextMonth.lengthOfMonth()))
    }

    fun plan(
        schedule: PaymentSchedule,
        chargeDate: LocalDate,
        amount: Double,
        today: LocalDate
    ): List<Pair<LocalDate, Double>> {
        val paydays = mutableListOf<LocalDate>()
        var cursor = today
        while (true) {
            // A null result from nextPayday ends the search. Moving the cursor one day past each
            // payday finds the following distinct payday.
            val next = PaydayCalculator.nextPayday(schedule, cursor) ?: break
            if (next.isBefore(chargeDate)) {
                paydays.add(next)
                cursor = next.plusDays(1)
            } else break
        }
        // With no payday before the charge, nothing is planned, which also avoids dividing by
        // zero.
        if (paydays.isEmpty()) return emptyList()
        val perPayday = amount / paydays.size
        return paydays.map { it to perPayday }
    }

    fun planWithMonthlyFee(
        schedule: PaymentSchedule,
        targetDate: LocalDate,
        principal: Double,
        monthlyFee: Double,
        today: LocalDate
    ): List<Pair<LocalDate, Double>> {
        // Only whole months count, and a past target counts as zero. For example, a principal of
        // 1000 plus a fee of 20 over 2 months gives 1040, which is 260 per payday across 4
        // paydays.
        val months = ChronoUnit.MONTHS.between(today, targetDate).coerceAtLeast(0)
        val total = principal + monthlyFee * months
        return plan(schedule, targetDate, total, today)
    }
}
