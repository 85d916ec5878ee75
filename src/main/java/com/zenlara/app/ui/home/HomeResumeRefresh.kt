/*
 * Reloads the home screen state when the app returns to the foreground by calling
 * refreshHomeScreen with the same repositories and state holders. It suspends in the caller's
 * coroutine instead of launching one, so the caller's scope controls its lifetime. Unlike the
 * charge handler, it has no error state to set.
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

/**
 * Recarga Inicio al volver al primer plano con una corrida completa de [homeScreenRefresh].
 * La cancelación se relanza; cualquier otro error se registra y no se relanza.
 */
suspend fun homeResumeRefresh(
    expenseRepository: ExpenseRepository,
    userId: String,
    context: Context,
    allExpenses: MutableState<List<Expense>>,
    categoryRepository: CategoryRepository,
    accountRepository: AccountRepository,
    categories: MutableState<List<Category>>,
    accounts: MutableState<List<Account>>,
    recurrentes: MutableState<List<RecurringExpense>>,
    partes: MutableState<PaydaySlotShares.Shares>,
    nombresDeRecurrentes: MutableState<Map<String, String>>,
    firstRefreshDone: MutableState<Boolean>,
    calendarRefreshTrigger: MutableState<Int>,
    showingCached: MutableState<Boolean>,
) {
    try {
        // A failure partway through this call is not retried here.
        refreshHomeScreen(
            expenseRepository,
            userId,
            context,
            allExpenses,
            categoryRepository,
            accountRepository,
            categories,
            accounts,
            recurrentes,
            partes,
            nombresDeRecurrentes,
            firstRefreshDone,
            calendarRefreshTrigger,
            showingCached,
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it reaches the caller's coroutine instead of being logged as
        // an ordinary error.
        throw e
    } catch (e: Exception) {
        // Only a warning is logged and the function returns normally, so the user sees no error
        // for a failed resume refresh.
        Log.w("MoneyLog", "No se pudo recargar Inicio al volver", LogSafe.of(e))
    }
}
