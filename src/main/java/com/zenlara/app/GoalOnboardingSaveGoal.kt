/*
 * Saves a new savings goal built from the onboarding name, amount and target date states, then
 * asks whether to add another. The error state is cleared first, so a message from an earlier
 * failure disappears. On success askAnother becomes true; if an exception is thrown, it is logged
 * and an error message is shown instead.
 */
package com.zenlara.app

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.logging.LogSafe
import java.util.concurrent.CancellationException

internal class GoalOnboardingSaveGoal(private val userId: String, private val amount: Double?, private val errorState: MutableState<String?>, private val nameState: MutableState<String>, private val targetDateState: MutableState<String>, private val askAnotherState: MutableState<Boolean>) {
    suspend operator fun invoke() {
        try {
            setGoalOnboardingError(errorState, null)
            SavingsGoalRepository().add(
                SavingsGoal(
                    userId = userId,
                    name = getGoalOnboardingName(nameState),
                    targetAmount = amount!!,
                    targetDate = getGoalOnboardingTargetDate(targetDateState),
                    priority = 1
                )
            )
            setGoalOnboardingAskAnother(askAnotherState, true)
        } catch (e: CancellationException) {
            // Rethrows cancellation so the coroutine still stops when its scope is cancelled,
            // rather than showing a save error.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(e))
            setGoalOnboardingError(errorState, "No se pudo guardar.")
        }
    }
}
