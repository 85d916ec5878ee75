/*
 * Finds the calendar day a recurring expense is charged in a given month, and its first charge
 * date on or after a given day.
 */
package com.zenlara.app.recurring

import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.payday.PanamaHolidays
import java.time.LocalDate
import java.time.YearMonth

object RecurringChargeDay {

    /**
     * Business-day types go to PanamaHolidays. Other types clamp dayOfMonth to the month's length,
     * so day 31 in a 30-day month gives the 30th.
     */
    fun resolvedDate(expense: RecurringExpense, month: YearMonth): LocalDate = when (expense.chargeDayType) {
        "last_business_day" -> PanamaHolidays.lastBusinessDayOfMonth(month)
        "first_business_day" -> PanamaHolidays.firstBusinessDayOfMonth(month)
        else -> month.atDay(minOf(expense.dayOfMonth, month.lengthOfMonth()))
    }

    fun nextChargeDate(expense: RecurringExpense, from: LocalDate): LocalDate {
        var month = YearMonth.from(from)
        var date = resolvedDate(expense, month)
        // A charge falling on from itself is kept; only earlier dates move on to the next month.
        while (date.isBefore(from)) {
            month = month.plusMonths(1)
            date = resolvedDate(expense, month)
        }
        return date
    }
}
