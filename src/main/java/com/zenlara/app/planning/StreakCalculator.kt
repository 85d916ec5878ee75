package com.zenlara.app.planning

import java.time.LocalDate

/**
 * Racha: días consecutivos SIN gastar en Ocio, con tope de maxDays.
 */
object StreakCalculator {

    fun consecutiveNoOcioSpendDays(
        ocioExpenseDates: Set<LocalDate>,
        today: LocalDate,
        maxDays: Int,
    ): Int {
        // Counts today first, so if today has Ocio spending the result is 0. maxDays of 0 or less
        // always returns 0.
        var count = 0
        var day = today
        // With no Ocio dates at all the loop stops only at maxDays.
        while (count < maxDays && day !in ocioExpenseDates) {
            count++
            day = day.minusDays(1)
        }
        return count
    }
}
