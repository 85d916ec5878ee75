/*
 * Implements a callback that splits an already created expense into several parts, given as pairs
 * of a string and an amount, and then reloads the home data. Each call launches a coroutine in the
 * captured scope, passes the expense and the list to splitInto, and calls refreshHomeScreen with
 * the captured repositories and state holders only if the split returns normally. This class never
 * reads the state holders. It only writes loadError, and only when the split or the refresh
 * throws.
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
 * Parte un gasto ya creado en varias partes (`splitInto`) y recarga.
 *
 * Callback que captura las referencias estables del composable,
 * lanza el trabajo en el `scope` y reusa `refreshHomeScreen` tras el éxito.
 */
internal class SplitExpenseLambda(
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
) : (Expense, List<Pair<String, Double>>) -> Unit {
    /**
     * parts goes to splitInto unchanged. Nothing here checks that the list is non-empty or that
     * its amounts add up to the original's amount, for example 30.0 plus 20.0 against 50.0. Any
     * such rule is left to the repository.
     */
    override fun invoke(original: Expense, parts: List<Pair<String, Double>>) {
        // invoke returns before the split happens. Two quick calls start two coroutines, and
        // nothing here orders them.
        scope.launch {
            try {
                // If this call throws, refreshHomeScreen is skipped. The screen then keeps
                // whatever data it showed before, and loadError is set instead.
                expenseRepository.splitInto(original, parts)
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
                // Propagar siempre la cancelación.
                throw e
            } catch (e: Exception) {
                // The log text and the error below talk about editing the expense. They are used
                // both when splitInto fails and when the refresh after a successful split fails.
                Log.e("MoneyLog", "No se pudo editar el gasto", LogSafe.of(e))
                // loadError is only written on failure. A later successful split does not reset it
                // here.
                loadError.value = "No se pudo editar el gasto."
            }
        }
    }
}
