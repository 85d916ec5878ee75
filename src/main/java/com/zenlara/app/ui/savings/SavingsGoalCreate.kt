/*
 * Creates a savings goal from the add form's state holders and stores it through the repository.
 * Only after that save succeeds does it clear the form, hide it, show the saved toast and call
 * refresh with the same state holders it received. The new goal's priority is one above the
 * highest priority in the current goals list. Any failure other than cancellation is logged, and
 * the user sees a short message in error.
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
 * Crea una nueva meta (prioridad = max actual +1), resetea el formulario, muestra el toast y refresca.
 * [goals] se lee al crear, así se usa la lista ACTUAL (no una captura estale).
 */
internal suspend fun addSavingsGoal(
    repository: SavingsGoalRepository,
    userId: String,
    amount: Double,
    context: Context,
    error: MutableState<String?>,
    goals: MutableState<List<Pair<SavingsGoal, Double>>>,
    name: MutableState<String>,
    targetDate: MutableState<String>,
    selectedAccountId: MutableState<String?>,
    targetAmountDigits: MutableState<String>,
    showAddForm: MutableState<Boolean>,
    accountRepository: AccountRepository,
    expenseRepository: ExpenseRepository,
    accounts: MutableState<List<Account>>,
    schedule: MutableState<PaymentSchedule?>,
    hasAnyIncome: MutableState<Boolean>,
    percentGoal: MutableState<Double?>,
    percentWindowMonths: MutableState<Int>,
    savingsAccountId: MutableState<String?>,
    obligations: MutableState<MonthlyObligations.Breakdown?>,
    percentPlan: MutableState<PercentSavingsGoal.Plan?>,
    savedThisMonth: MutableState<Double>,
) {
    // A CancellationException is caught and rethrown before the general Exception handler, so
    // coroutine cancellation keeps propagating instead of being reported as a failed save.
    try {
        // Any earlier error is cleared first, so a successful save leaves no stale message on
        // screen.
        error.value = null
        // An empty list gives 0, so the first goal gets priority 1; with existing priorities 1 and
        // 3 the new goal gets 4.
        val maxPriority = goals.value.maxOfOrNull { it.first.priority } ?: 0
        val goal = SavingsGoal(
            userId = userId,
            name = name.value,
            targetAmount = amount,
            targetDate = targetDate.value,
            priority = maxPriority + 1,
            accountId = selectedAccountId.value
        )
        // The form is reset only after add returns, so if add throws, the user's input stays in
        // the fields for a retry.
        repository.add(goal)
        name.value = ""
        targetAmountDigits.value = ""
        targetDate.value = ""
        selectedAccountId.value = null
        showAddForm.value = false
        MoneyLogToast.saved(context)
        refresh(accountRepository, userId, expenseRepository, repository, accounts, schedule, goals, hasAnyIncome, percentGoal, percentWindowMonths, savingsAccountId, obligations, percentPlan, savedThisMonth)
    } catch (t: CancellationException) {
        throw t
    } catch (t: Exception) {
        // The user gets only a generic message; the exception goes to the log under the MoneyLog
        // tag.
        Log.e("MoneyLog", "No se pudo guardar", LogSafe.of(t))
        error.value = "No se pudo guardar."
    }
}
