/*
 * Works out what fraction of a payday amount goes to each of a user's two payday slots, and
 * whether those fractions came from the schedule or from history. A monthly schedule puts
 * everything in the first slot, and "biweekly_weekday" gives each slot 6/13. A "biweekly" schedule
 * with both days set splits by the average income seen on each slot over the last six months.
 * Every other case, including a failed read, gives an even split.
 */
package com.zenlara.app.recurring

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.PaymentScheduleRepository
import com.zenlara.app.income.PaydaySlotAverageCalculator
import java.time.LocalDate
import java.time.ZoneId
import kotlin.coroutines.cancellation.CancellationException

object PaydaySlotShares {

    /**
     * Within load, fromHistory is false only when EVEN is returned.
     */
    data class Shares(val first: Double, val second: Double, val fromHistory: Boolean)

    val EVEN = Shares(0.5, 0.5, false)

    val MONTHLY = Shares(1.0, 0.0, true)

    val BISEMANAL = Shares(6.0 / 13.0, 6.0 / 13.0, true)

    private const val HISTORY_MONTHS = 6L

    /**
     * Any failure other than cancellation while reading the schedule or history falls back to EVEN
     * rather than propagating.
     */
    suspend fun load(
        userId: String,
        expenseRepository: ExpenseRepository,
        scheduleRepository: PaymentScheduleRepository = PaymentScheduleRepository(),
        today: LocalDate = LocalDate.now()
    ): Shares = try {
        val schedule = scheduleRepository.get(userId)
        when (schedule?.type) {
            "monthly" -> MONTHLY
            "biweekly_weekday" -> BISEMANAL
            "biweekly" -> {
                // This check also smart-casts both days to non-null for the averages call below.
                if (schedule.dayOfMonth1 == null || schedule.dayOfMonth2 == null) EVEN
                else {
                    // Split by the average income received on each payday slot over recent history
                    val since = today.minusMonths(HISTORY_MONTHS)
                        .atStartOfDay(ZoneId.systemDefault()).toInstant()
                    val expenses = expenseRepository.getPaydayHistory(userId, since)
                    val pairs = expenses.map { e ->
                        Timestamps.parse(e.occurredAt)
                            .atZone(ZoneId.systemDefault()).toLocalDate() to e.amount
                    }
                    val (avg1, avg2) = PaydaySlotAverageCalculator.averages(
                        pairs, schedule.dayOfMonth1, schedule.dayOfMonth2, today
                    )
                    val total = avg1 + avg2
                    // Both averages must be positive; otherwise the total could be zero or a slot
                    // could get no share. For example, averages of 400 and 600 give shares of 0.4
                    // and 0.6.
                    if (avg1 > 0.0 && avg2 > 0.0) Shares(avg1 / total, avg2 / total, fromHistory = true)
                    else EVEN
                }
            }
            else -> EVEN
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation is not swallowed by the general
        // catch below.
        throw e
    } catch (e: Exception) {
        EVEN
    }
}
