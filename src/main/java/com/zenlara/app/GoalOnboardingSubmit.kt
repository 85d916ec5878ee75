/*
 * Validates the goal onboarding form and, if it passes, starts saving the goal in the given
 * coroutine scope. The digit string is parsed into an amount, the checks run in a fixed order, and
 * only the first failing message is written to the error state. When every check passes,
 * GoalOnboardingSaveGoal runs asynchronously and invoke returns at once.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState
import com.zenlara.app.format.MoneyLogAmountFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class GoalOnboardingSubmit(private val scope: CoroutineScope, private val targetAmountDigits: MutableState<String>, private val name: MutableState<String>, private val targetDate: MutableState<String>, private val error: MutableState<String?>, private val userId: String, private val askAnother: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        val amount = MoneyLogAmountFormat.toDoubleOrNull(getGoalOnboardingTargetAmountDigits(targetAmountDigits))
        val eMsg =
            when {
                getGoalOnboardingName(name).isBlank() -> {
                    "Ponle un nombre a la meta."
                }
                amount == null -> {
                    "Escribe cuánto quieres juntar."
                }
                getGoalOnboardingTargetDate(targetDate).isBlank() -> {
                    "Elige para cuándo la quieres."
                }
                else -> {
                    null
                }
            }
        if (eMsg != null) {
            setGoalOnboardingError(error, eMsg)
            return
        }
        scope.launch {
            GoalOnboardingSaveGoal(userId, amount, error, name, targetDate, askAnother).invoke()
        }
    }
}
