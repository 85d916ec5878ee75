/*
 * Dismiss callback for the goal onboarding date picker: hides it and leaves the target date
 * unchanged.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class GoalOnboardingDismissDatePicker(private val showDatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setGoalOnboardingShowDatePicker(showDatePicker, false)
}
