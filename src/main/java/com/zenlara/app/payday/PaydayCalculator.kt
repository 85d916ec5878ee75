/*
 * Computes pay dates from a PaymentSchedule: the next one on or after a date, the latest one on or
 * before a date, and how many fall in a range. The schedule type is matched as a string.
 * "flexible" yields no date. "biweekly_weekday" steps 14 days from a parsed anchor. The two
 * business-day types walk month by month through PanamaHolidays. Any other type is treated as one
 * or two fixed days of the month. Fixed and biweekly dates go through applyRounding, so a raw date
 * can move to a nearby business day, and periodsBetween counts by calling nextPayday repeatedly.
 */
package com.zenlara.app.payday

import com.zenlara.app.data.model.PaymentSchedule
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.min

object PaydayCalculator {

    fun nextPayday(schedule: PaymentSchedule, from: LocalDate): LocalDate? {
        if (schedule.type == "flexible") return null

        if (schedule.type == "biweekly_weekday") {
            val anchor = schedule.anchorDate?.let { LocalDate.parse(it) } ?: return null
            val raw = nextBiweeklyWeekdayOnOrAfter(anchor, from)
            val rounded = applyRounding(raw, schedule.weekendRounding)
            // Backward rounding can pull the raw date before from, for example when a Saturday raw
            // date equal to from rounds back to Friday; the cycle 14 days later is then used
            // instead.
            return if (rounded.isBefore(from)) applyRounding(raw.plusDays(14), schedule.weekendRounding) else rounded
        }

        if (schedule.type == "last_business_day") {
            var ym = YearMonth.from(from)
            var d = PanamaHolidays.lastBusinessDayOfMonth(ym)
            // This month's date may already have passed, so the loop steps forward month by month
            // until one is on or after from.
            while (d.isBefore(from)) {
                ym = ym.plusMonths(1)
                d = PanamaHolidays.lastBusinessDayOfMonth(ym)
            }
            return d
        }

        if (schedule.type == "first_business_day") {
            var ym = YearMonth.from(from)
            var d = PanamaHolidays.firstBusinessDayOfMonth(ym)
            while (d.isBefore(from)) {
                ym = ym.plusMonths(1)
                d = PanamaHolidays.firstBusinessDayOfMonth(ym)
            }
            return d
        }

        // Fixed-day schedules: combine this month and next
        // so wrap-around (e.g. 15th passed -> 30th this month, or -> 15th next month) works.
        val days = listOfNotNull(schedule.dayOfMonth1, schedule.dayOfMonth2)
        val candidates = buildList {
            for (offset in 0..1) {
                // Only the month of m matters here, because withDayOfMonth replaces the day.
                val m = from.plusMonths(offset.toLong())
                for (day in days) {
                    // The day is clamped to the month's length, so day 31 in April becomes 30 and
                    // day 30 in February becomes 28 or 29.
                    val safeDay = min(day, m.lengthOfMonth())
                    val payday = m.withDayOfMonth(safeDay)
                    add(applyRounding(payday, schedule.weekendRounding))
                }
            }
        }
        // Returns null when neither day field is set. Example: with days 15 and 30 and from on the
        // 20th, the candidates are the 15th and 30th of this month and next, and the earliest not
        // before from is this month's 30th, as rounded.
        return candidates.filter { !it.isBefore(from) }.minOrNull()
    }

    fun previousPayday(schedule: PaymentSchedule, today: LocalDate): LocalDate? {
        if (schedule.type == "flexible") return null

        if (schedule.type == "biweekly_weekday") {
            val anchor = schedule.anchorDate?.let { LocalDate.parse(it) } ?: return null
            val raw = previousBiweeklyWeekdayOnOrBefore(anchor, today)
            val rounded = applyRounding(raw, schedule.weekendRounding)
            // Forward rounding can push the date past today, so the cycle 14 days earlier is used
            // instead.
            return if (rounded.isAfter(today)) applyRounding(raw.minusDays(14), schedule.weekendRounding) else rounded
        }

        if (schedule.type == "last_business_day") {
            var ym = YearMonth.from(today)
            var d = PanamaHolidays.lastBusinessDayOfMonth(ym)
            // Steps back month by month until the month's date is on or before today.
            while (d.isAfter(today)) {
                ym = ym.minusMonths(1)
                d = PanamaHolidays.lastBusinessDayOfMonth(ym)
            }
            return d
        }

        if (schedule.type == "first_business_day") {
            var ym = YearMonth.from(today)
            var d = PanamaHolidays.firstBusinessDayOfMonth(ym)
            while (d.isAfter(today)) {
                ym = ym.minusMonths(1)
                d = PanamaHolidays.firstBusinessDayOfMonth(ym)
            }
            return d
        }

        val days = listOfNotNull(schedule.dayOfMonth1, schedule.dayOfMonth2)
        val candidates = buildList {
            for (offset in 0..1) {
                val m = today.minusMonths(offset.toLong())
                for (day in days) {
                    val safeDay = min(day, m.lengthOfMonth())
                    add(applyRounding(m.withDayOfMonth(safeDay), schedule.weekendRounding))
                }
            }
        }
        // Takes the latest candidate from this month or last that is not after today, and returns
        // null when no day field is set.
        return candidates.filter { !it.isAfter(today) }.maxOrNull()
    }

    fun periodsBetween(
        schedule: PaymentSchedule?,
        from: LocalDate,
        to: LocalDate,
        fallbackIntervalDays: Int,
    ): Int {
        if (schedule == null || schedule.type == "flexible") {
            val days = ChronoUnit.DAYS.between(from, to)
            // Counts whole intervals only, rounding down, and an interval below 1 is treated as 1
            // to avoid dividing by zero. For example, 45 days with an interval of 14 gives 3.
            return (days / fallbackIntervalDays.coerceAtLeast(1)).toInt()
        }
        var count = 0
        var cursor = from
        // Counts paydays in the inclusive range from to to. Each payday found moves the cursor to
        // the following day so it is not counted twice.
        while (!cursor.isAfter(to)) {
            val next = nextPayday(schedule, cursor) ?: break
            if (next.isAfter(to)) break
            count++
            cursor = next.plusDays(1)
        }
        return count
    }

    fun isOverdueForAutoPrompt(paydayDate: LocalDate, reminderIntervalDays: Int, today: LocalDate): Boolean {
        val threshold = paydayDate.plusDays(reminderIntervalDays.toLong())
        // Returns true from payday plus the interval onward; for example, a payday on the 1st with
        // an interval of 3 is overdue from the 4th.
        return !today.isBefore(threshold)
    }

    fun periodLabel(schedule: PaymentSchedule): String {
        return when (schedule.type) {
            "biweekly" -> "por quincena"
            "biweekly_weekday" -> "cada 2 semanas"
            "flexible" -> "al mes"
            else -> "por mes"
        }
    }

    /**
     * A rounding value other than "backward" or "forward" leaves the date unchanged.
     */
    internal fun applyRounding(date: LocalDate, rounding: String): LocalDate {
        var d = date
        if (rounding == "backward") d = PanamaHolidays.previousBusinessDay(d)
        else if (rounding == "forward") d = PanamaHolidays.nextBusinessDay(d)
        return d
    }

    private fun nextBiweeklyWeekdayOnOrAfter(anchor: LocalDate, from: LocalDate): LocalDate {
        val diff = ChronoUnit.DAYS.between(anchor, from)
        // floorDiv rounds toward negative infinity, so even when from is before the anchor the
        // start lands on a cycle date at or before from, and the loop then adds at most one 14-day
        // step.
        val k = Math.floorDiv(diff, 14L)
        var candidate = anchor.plusDays(14L * k)
        while (candidate.isBefore(from)) candidate = candidate.plusDays(14)
        return candidate
    }

    private fun previousBiweeklyWeekdayOnOrBefore(anchor: LocalDate, today: LocalDate): LocalDate {
        val diff = ChronoUnit.DAYS.between(anchor, today)
        // floorDiv keeps the cycle date at or before today even when today precedes the anchor.
        val k = Math.floorDiv(diff, 14L)
        var candidate = anchor.plusDays(14L * k)
        while (candidate.isAfter(today)) candidate = candidate.minusDays(14)
        return candidate
    }
}
