/*
 * Text change callback that stores the entered text in the target amount digits state; it is
 * parsed only when the form is submitted.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class GoalOnboardingTargetAmountChanged(private val targetAmountDigits: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setGoalOnboardingTargetAmountDigits(targetAmountDigits, value)
}
