/*
 * Saves an edited savings goal, identified by id, through the repository's update. It takes the
 * name, date and account from the edit state holders and the amount as an already parsed Double.
 * After a successful save it clears selectedId, shows the saved toast and calls refresh. It
 * handles errors the same way as goal creation.
 */
package com.zenlara.app.ui.savings

import android.content.Context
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
import com.zenlara.app.ui.components.MoneyLogToast
import java.util.concurrent.CancellationException

/**
 * Guarda la edición de una meta y refresca.
 */
internal suspend fun saveSavingsGoalEdit(
    repository: SavingsGoalRepository,
    id: String,
    amount: Double,
    context: Context,
    error: MutableState<String?>,
    editName: MutableState<String>,
    editDate: MutableState<String>,
    editAccountId: MutableState<String?>,
    selectedId: MutableState<String?>,
    accountRepository: AccountRepository,
    userId: String,
    expenseRepository: ExpenseRepository,
    accounts: MutableState<List<Account>>,
    schedule: MutableState<PaymentSchedule?>,
    goals: MutableState<List<Pair<SavingsGoal, Double>>>,
    hasAnyIncome: MutableState<Boolean>,
    percentGoal: MutableState<Double?>,
    percentWindowMonths: MutableState<Int>,
    savingsAccountId: MutableState<String?>,
    obligations: MutableState<MonthlyObligations.Breakdown?>,
    percentPlan: MutableState<PercentSavingsGoal.Plan?>,
    savedThisMonth: MutableState<Double>,
) {
    try {
        error.value = null
        // Priority is not passed to update, so this call gives no new ordering for the goal.
        repository.update(id, editName.value, amount, editDate.value, editAccountId.value)
        // This runs only after update succeeds, so on failure the selection and the edit fields
        // keep their values.
        selectedId.value = null
        MoneyLogToast.saved(context)
        refresh(accountRepository, userId, expenseRepository, repository, accounts, schedule, goals, hasAnyIncome, percentGoal, percentWindowMonths, savingsAccountId, obligations, percentPlan, savedThisMonth)
    } catch (t: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being shown to the user as a save error.
        throw t
    } catch (t: Exception) {
        Log.e("MoneyLog", "No se pudo guardar la meta", LogSafe.of(t))
        // The log message names the goal, but the user still sees only the generic text.
        error.value = "No se pudo guardar."
    }
}
