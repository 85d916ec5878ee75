/*
 * Callback that shows the goal onboarding date picker by setting its flag to true.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class GoalOnboardingOpenDatePicker(private val showDatePicker: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setGoalOnboardingShowDatePicker(showDatePicker, true)
}
