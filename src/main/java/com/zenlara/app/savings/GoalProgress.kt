/*
 * Savings goal state; SavingsSuggestionCalculator skips past-due goals and orders the rest by
 * priority.
 */
package com.zenlara.app.savings

import java.time.LocalDate

data class GoalProgress(
    val id: String,
    val name: String,
    val priority: Int,
    val targetAmount: Double,
    val targetDate: LocalDate,
    val contributedSoFar: Double,
)
