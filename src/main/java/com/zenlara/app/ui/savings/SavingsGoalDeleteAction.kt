/*
 * Deletes a savings goal once the user confirms, then calls refresh. Invoking the action hands the
 * goal name and a callback to confirmar. Only that callback launches a coroutine on scope, which
 * deletes the goal by id, clears the selection, shows a toast and calls refresh with the
 * repositories and state holders passed to the constructor. Any failure other than cancellation is
 * logged and stored in error as a Spanish user-facing message.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be used as a plain callback. Most constructor
 * parameters are only forwarded to refresh; confirmar, goal, scope, context, selectedId and error
 * are used directly.
 */
internal class SavingsGoalDeleteAction(
    private val confirmar: (String, () -> Unit) -> Unit,
    private val goal: SavingsGoal,
    private val scope: CoroutineScope,
    private val context: Context,
    private val repository: SavingsGoalRepository,
    private val selectedId: MutableState<String?>,
    private val accountRepository: AccountRepository,
    private val userId: String,
    private val expenseRepository: ExpenseRepository,
    private val accounts: MutableState<List<Account>>,
    private val schedule: MutableState<PaymentSchedule?>,
    private val goals: MutableState<List<Pair<SavingsGoal, Double>>>,
    private val hasAnyIncome: MutableState<Boolean>,
    private val percentGoal: MutableState<Double?>,
    private val percentWindowMonths: MutableState<Int>,
    private val savingsAccountId: MutableState<String?>,
    private val obligations: MutableState<MonthlyObligations.Breakdown?>,
    private val percentPlan: MutableState<PercentSavingsGoal.Plan?>,
    private val savedThisMonth: MutableState<Double>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Ask for confirmation first; the deletion runs only once the user confirms.
        confirmar(goal.name) {
            scope.launch {
                try {
                    // A goal with a null id is not deleted, yet the selection is still cleared,
                    // the toast still shown and refresh still called.
                    goal.id?.let {
                        repository.delete(it)
                    }
                    selectedId.value = null
                    MoneyLogToast.deleted(context)
                    // error is not passed on, so an exception thrown inside refresh also lands in
                    // the generic catch below.
                    refresh(
                        accountRepository,
                        userId,
                        expenseRepository,
                        repository,
                        accounts,
                        schedule,
                        goals,
                        hasAnyIncome,
                        percentGoal,
                        percentWindowMonths,
                        savingsAccountId,
                        obligations,
                        percentPlan,
                        savedThisMonth
                    )
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation is not caught by the generic handler and
                    // reported as a failed delete.
                    throw e
                } catch (e: Exception) {
                    Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(e))
                    error.value = "No se pudo eliminar."
                }
            }
        }
    }
}
