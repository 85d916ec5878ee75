/*
 * Swaps the priorities of two savings goals in the repository and then hands every repository and
 * state holder to refresh, so the screen's data is rebuilt from what was stored. Failures are
 * logged and shown through the error state, while cancellation is passed on. The other helpers
 * each assign one value to the Compose state the caller passes in.
 */
package com.zenlara.app.ui.savings

import android.util.Log
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.model.SavingsGoal
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.SavingsGoalRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.savings.PercentSavingsGoal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Swaps the priorities of two savings goals, saves them, and then reloads the screen state.
internal fun swapPriority(
    scope: CoroutineScope,
    goalsState: MutableState<List<Pair<SavingsGoal, Double>>>,
    repository: SavingsGoalRepository,
    error: MutableState<String?>,
    accountRepository: AccountRepository,
    uid: String,
    expenseRepository: ExpenseRepository,
    accountsState: MutableState<List<Account>>,
    scheduleState: MutableState<PaymentSchedule?>,
    hasAnyIncome: MutableState<Boolean>,
    percentRateState: MutableState<Double?>,
    percentMonthsState: MutableState<Int>,
    destinationAccountId: MutableState<String?>,
    breakdowns: MutableState<MonthlyObligations.Breakdown?>,
    percentPlans: MutableState<PercentSavingsGoal.Plan?>,
    savedThisMonth: MutableState<Double>,
    from: Int,
    to: Int
) {
    // from and to must be valid indices into the current list, or this throws on the caller's
    // thread before any coroutine starts; both goals are captured from the list as it is now.
    val goalA = goalsState.value[from].first
    val goalB = goalsState.value[to].first
    // A goal with no id ends the call quietly: nothing is written and no error is shown.
    val idA = goalA.id ?: return
    val idB = goalB.id ?: return
    scope.launch {
        try {
            // Clears any earlier error so a past failure does not linger after a new attempt.
            error.value = null
            // Priorities are exchanged, not recomputed: if A has 1 and B has 3, A is saved with 3
            // and B with 1. The two writes are separate, so if the second throws, the first is
            // already stored and refresh is skipped.
            repository.updatePriority(idA, goalB.priority)
            repository.updatePriority(idB, goalA.priority)
            // The local list is never reordered here; the new order reaches goalsState only
            // through refresh.
            refresh(
                accountRepository, uid,
                expenseRepository, repository,
                accountsState, scheduleState, goalsState,
                hasAnyIncome,
                percentRateState, percentMonthsState, destinationAccountId,
                breakdowns, percentPlans, savedThisMonth
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic handler below does not turn a cancelled
            // scope into a user-facing error.
            throw e
        } catch (e: Exception) {
            // The exception goes through LogSafe.of before logging, and the user sees only the
            // fixed message, not the exception text.
            Log.e("MoneyLog", "No se pudo reordenar", LogSafe.of(e))
            error.value = "No se pudo reordenar."
        }
    }
}

// Small state helpers for the savings goals screen: flag readers and writers for the goal
// form, and setters that store screen values (lists, accounts, schedules, amounts, plans and
// text) into Compose state.

private fun readGoalFormFlagOne(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each reader and writer acts only on the state it is given, so which form flag changes depends on
 * the caller's argument, not the name.
 */
internal fun writeGoalFormFlagOne(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readGoalFormFlagTwo(state: MutableState<Boolean>): Boolean = state.value

internal fun writeGoalFormFlagTwo(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readGoalFormFlagThree(state: MutableState<Boolean>): Boolean = state.value

internal fun writeGoalFormFlagThree(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun setSavingsGoalPairs(state: MutableState<List<Pair<SavingsGoal, Double>>>, list: List<Pair<SavingsGoal, Double>>) { state.value = list }

internal fun setAccountList(state: MutableState<List<Account>>, list: List<Account>) { state.value = list }

/**
 * Takes non-null PaymentSchedule state, so it cannot accept the nullable scheduleState holder used
 * by swapPriority.
 */
private fun setPaymentSchedule(state: MutableState<PaymentSchedule>, schedule: PaymentSchedule) { state.value = schedule }

// Plain String form fields.
internal fun setScreenTextOne(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextTwo(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextThree(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextFour(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextFive(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextSix(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextSeven(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextEight(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextNine(state: MutableState<String>, s: String) { state.value = s }

internal fun setScreenTextTen(state: MutableState<String>, s: String) { state.value = s }

private fun setAmount(state: MutableState<Double>, d: Double) { state.value = d }

// Mutable state for the form's percent plan and the monthly-budget breakdown.
private fun setPercentPlan(state: MutableState<PercentSavingsGoal.Plan>, plan: PercentSavingsGoal.Plan) { state.value = plan }

/**
 * Like setPercentPlan, this takes non-null state, unlike the nullable breakdowns and percentPlans
 * holders passed to refresh.
 */
private fun setMonthlyBreakdown(state: MutableState<MonthlyObligations.Breakdown>, breakdown: MonthlyObligations.Breakdown) { state.value = breakdown }

/**
 * The numbered text setters are identical; only the state passed in decides which field changes.
 */
internal fun setScreenTextEleven(state: MutableState<String>, s: String) { state.value = s }

private fun setScreenTextTwelve(state: MutableState<String>, s: String) { state.value = s }
