/*
 * Saves an edited merchant description for one expense and then reloads the home screen's shared
 * state. The handler holds every MutableState that refreshHomeScreen fills, so the instance can be
 * passed anywhere a (String, String) -> Unit callback is expected. The save always runs before the
 * refresh. A failure in either step is logged and reported through loadError, while coroutine
 * cancellation is passed on unchanged.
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

internal class MerchantUpdateHandler(
    private val scope: CoroutineScope,
    private val expenseRepository: ExpenseRepository,
    private val userId: String,
    private val context: Context,
    private val allExpenses: MutableState<List<Expense>>,
    private val categoryRepository: CategoryRepository,
    private val accountRepository: AccountRepository,
    private val categories: MutableState<List<Category>>,
    private val accounts: MutableState<List<Account>>,
    private val recurrentes: MutableState<List<RecurringExpense>>,
    private val partes: MutableState<PaydaySlotShares.Shares>,
    private val nombresDeRecurrentes: MutableState<Map<String, String>>,
    private val firstRefreshDone: MutableState<Boolean>,
    private val calendarRefreshTrigger: MutableState<Int>,
    private val showingCached: MutableState<Boolean>,
    private val loadError: MutableState<String?>
) : (String, String) -> Unit {
    /**
     * Returns at once; the save and reload run later in scope, so callers cannot wait for them or
     * see their errors.
     */
    override fun invoke(expenseId: String, merchant: String) {
        scope.launch {
            try {
                // If this update throws, the refresh below is skipped and control goes to the
                // catch blocks.
                expenseRepository.updateMerchant(expenseId, merchant)
                // loadError is not handed to the refresh; this handler writes it only on failure.
                refreshHomeScreen(
                    repository = expenseRepository,
                    userId = userId,
                    context = context,
                    allExpenses = allExpenses,
                    categoryRepository = categoryRepository,
                    accountRepository = accountRepository,
                    categories = categories,
                    accounts = accounts,
                    recurrentes = recurrentes,
                    partes = partes,
                    nombresDeRecurrentes = nombresDeRecurrentes,
                    firstRefreshDone = firstRefreshDone,
                    calendarRefreshTrigger = calendarRefreshTrigger,
                    showingCached = showingCached
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling scope still stops the coroutine instead of being
                // caught below as an ordinary save error.
                throw e
            } catch (e: Exception) {
                // Logged under the "MoneyLog" tag, with the exception passed through LogSafe.of
                // rather than given raw.
                Log.e("MoneyLog", "No se pudo guardar la descripción", LogSafe.of(e))
                loadError.value = "No se pudo guardar la descripción."
            }
        }
    }
}
