/*
 * Implements a callback that takes an expense id and a category id and changes that expense's
 * category in the background. Each call launches a coroutine in the captured scope, asks the
 * expense repository to update the category, and then calls refreshHomeScreen with the
 * repositories and screen state holders given at construction. Those holders are only passed
 * through here. The one holder this class writes itself is loadError, and only when the update or
 * the refresh throws.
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

/**
 * Asigna una categoría a un gasto (`updateCategory`) y recarga.
 */
internal class CategorizeExpenseLambda(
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
    private val loadError: MutableState<String?>,
) : (String, String) -> Unit {
    /**
     * Both ids go to updateCategory exactly as received. Nothing here checks them, so an empty or
     * unknown id gets whatever handling the repository gives it.
     */
    override fun invoke(expenseId: String, categoryId: String) {
        // invoke returns at once and the work runs later in the scope. If the user makes two quick
        // choices, each starts its own coroutine, and nothing here orders their updates or
        // refreshes.
        scope.launch {
            try {
                // The refresh below runs only if this call returns normally. If it throws, the
                // refresh is skipped and control goes straight to the catch blocks.
                expenseRepository.updateCategory(expenseId, categoryId)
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
                    showingCached = showingCached,
                )
            } catch (e: CancellationException) {
                // On the JVM, coroutine cancellation uses this exception type. Rethrowing it keeps
                // a cancelled scope cancelled. Otherwise the Exception branch would swallow it and
                // report it as a failed categorization.
                throw e
            } catch (e: Exception) {
                Log.e("MoneyLog", "No se pudo categorizar", LogSafe.of(e))
                // This error also covers a failed refresh after a successful update. Nothing here
                // clears loadError on success.
                loadError.value = "No se pudo categorizar."
            }
        }
    }
}
