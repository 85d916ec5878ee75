/*
 * Text change callback that writes each new value into the goal name state.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState

private class GoalOnboardingNameChanged(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setGoalOnboardingName(name, value)
}
