package com.zenlara.app.savings

import java.time.LocalDate
import kotlin.ranges.coerceAtLeast

/**
 * Output keeps priority order, lower priority numbers first; goals tied on priority keep their
 * input order.
 */
object SavingsSuggestionCalculator {

    /**
     * Splits the remaining need of each goal over the periods until its
     * target date, ordered by priority; goals past their target date are
     * skipped. [periodsRemaining] is supplied by the caller and is
     * treated as at least one period.
     */
    fun suggestions(
        goals: List<GoalProgress>,
        today: LocalDate,
        periodsRemaining: (LocalDate, LocalDate) -> Int,
    ): List<SavingsSuggestion> =
        goals.filter { !it.targetDate.isBefore(today) }
            .sortedBy { it.priority }
            .map { goal ->
                val remaining = (goal.targetAmount - goal.contributedSoFar).coerceAtLeast(0.0)
                // Clamping to one avoids dividing by zero or a negative count when the target date
                // is today or near.
                val periods = periodsRemaining(today, goal.targetDate).coerceAtLeast(1)
                // Example: 1200 still needed over 4 periods suggests 300 per period; a fully
                // funded goal suggests 0.
                SavingsSuggestion(goal.id, goal.name, remaining / periods)
            }
}
