/*
 * Per-period amount for one goal: its unmet target divided by remaining periods.
 */
package com.zenlara.app.savings

data class SavingsSuggestion(
    val goalId: String,
    val goalName: String,
    val suggestedAmount: Double,
)
