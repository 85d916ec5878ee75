/*
 * Deletes one expense by id in a coroutine, shows a toast to confirm it, and then reloads the home
 * screen's shared Compose states. The class implements (String) -> Unit, so UI code can receive an
 * instance as a plain one-argument callback. Two nested try blocks keep the outcomes apart. A
 * failed delete sets loadErrorState, while a failed refresh after a successful delete is only
 * logged and leaves loadErrorState unchanged. Cancellation is rethrown at both levels, so the
 * coroutine stops in the normal way.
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
import com.zenlara.app.ui.components.MoneyLogToast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteExpenseAction(
    private val scope: CoroutineScope,
    private val expenseRepository: ExpenseRepository,
    private val context: Context,
    private val userId: String,
    private val allExpensesState: MutableState<List<Expense>>, private val categoryRepository: CategoryRepository, private val accountRepository: AccountRepository, private val categoriesState: MutableState<List<Category>>, private val accountsState: MutableState<List<Account>>, private val recurrentesState: MutableState<List<RecurringExpense>>, private val partesState: MutableState<PaydaySlotShares.Shares>, private val nombresDeRecurrentesState: MutableState<Map<String, String>>, private val firstRefreshDoneState: MutableState<Boolean>, private val calendarRefreshTriggerState: MutableState<Int>, private val showingCachedState: MutableState<Boolean>, private val loadErrorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(expenseId: String) {
        scope.launch {
            try {
                expenseRepository.delete(expenseId)
                // The toast fires as soon as delete returns and before the refresh, so it still
                // shows if the reload fails later.
                MoneyLogToast.deleted(context)
                // A failure here is only logged, since the delete already succeeded.
                try {
                    refreshHomeScreen(expenseRepository, userId, context, allExpensesState, categoryRepository, accountRepository, categoriesState, accountsState, recurrentesState, partesState, nombresDeRecurrentesState, firstRefreshDoneState, calendarRefreshTriggerState, showingCachedState)
                } catch (ce: CancellationException) {
                    // This rethrow reaches the outer cancellation catch, which throws it again.
                    // Without it, the exception would not be treated as a delete failure.
                    throw ce
                } catch (e: Exception) {
                    Log.e("MoneyLog", "No se pudo actualizar", LogSafe.of(e))
                }
            } catch (ce: CancellationException) {
                // La cancelación se propaga.
                throw ce
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo eliminar", LogSafe.of(e))
                // This point is reached only when delete or the toast throws. The message replaces
                // any earlier value in loadErrorState.
                loadErrorState.value = "No se pudo eliminar."
            }
        }
    }
}
