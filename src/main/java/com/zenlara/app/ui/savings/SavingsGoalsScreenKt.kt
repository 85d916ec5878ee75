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
    // Both goals are read from the current snapshot before the coroutine starts, so each one's old
    // priority is captured even after the first update runs. Out-of-range indexes throw here, on
    // the caller's thread.
    val goalA = goalsState.value[from].first
    val goalB = goalsState.value[to].first
    // A goal without an id has never been saved, so nothing can be swapped and no coroutine is
    // launched.
    val idA = goalA.id ?: return
    val idB = goalB.id ?: return
    scope.launch {
        try {
            error.value = null
            // The two updates are separate calls. If the second fails, both goals keep the same
            // priority until the next change.
            repository.updatePriority(idA, goalB.priority)
            repository.updatePriority(idB, goalA.priority)
            // The whole screen is reloaded from the repositories, so local state is never
            // reordered by hand.
            refresh(
                accountRepository, uid,
                expenseRepository, repository,
                accountsState, scheduleState, goalsState,
                hasAnyIncome,
                percentRateState, percentMonthsState, destinationAccountId,
                breakdowns, percentPlans, savedThisMonth
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the generic handler below doesn't report a
            // cancelled scope as a reorder error.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo reordenar", LogSafe.of(e))
            error.value = "No se pudo reordenar."
        }
    }
}
