/*
 * Turns a two-argument callback (expense id, account id) into a coroutine that moves an expense to
 * another account and then reloads the home screen's shared Compose states. The class implements
 * (String, String) -> Unit, so an instance can be passed wherever such a lambda is expected. The
 * update runs before refreshHomeScreen, so the reload reads the new account. Both calls share one
 * try, and any error other than cancellation ends in a user-visible message in loadErrorState.
 */
package com.zenlara.app.ui.home

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.AccountRepository
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.recurring.PaydaySlotShares

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AssignAccountAction(
    private val scope: CoroutineScope,
    private val expenseRepository: ExpenseRepository,
    private val userId: String,
    private val context: Context,
    private val allExpensesState: MutableState<List<Expense>>, private val categoryRepository: CategoryRepository, private val accountRepository: AccountRepository, private val categoriesState: MutableState<List<Category>>, private val accountsState: MutableState<List<Account>>, private val recurrentesState: MutableState<List<RecurringExpense>>, private val partesState: MutableState<PaydaySlotShares.Shares>, private val nombresDeRecurrentesState: MutableState<Map<String, String>>, private val firstRefreshDoneState: MutableState<Boolean>, private val calendarRefreshTriggerState: MutableState<Int>, private val showingCachedState: MutableState<Boolean>, private val loadErrorState: MutableState<String?>,
) : (String, String) -> Unit {
    override fun invoke(expenseId: String, accountId: String) {
        // invoke returns at once. The update and the refresh run later in scope, so callers see
        // the result only through the states.
        scope.launch {
            try {
                expenseRepository.updateAccount(expenseId, accountId)
                refreshHomeScreen(expenseRepository, userId, context, allExpensesState, categoryRepository, accountRepository, categoriesState, accountsState, recurrentesState, partesState, nombresDeRecurrentesState, firstRefreshDoneState, calendarRefreshTriggerState, showingCachedState)
            } catch (ce: CancellationException) {
                // La cancelación se propaga.
                throw ce
            } catch (e: Exception) {
                // This catch handles errors from the update and also from the refresh. The
                // exception is passed through LogSafe.of before it is logged.
                Log.e("MoneyLog", "No se pudo asignar la cuenta", LogSafe.of(e))
                loadErrorState.value = "No se pudo asignar la cuenta."
            }
        }
    }
}
