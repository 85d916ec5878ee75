/*
 * Runs one home screen refresh and turns any ordinary failure into a load error message instead of
 * letting it escape. The repositories, user ID, context and Compose states go straight to
 * refreshHomeScreen, while loadError is held back and used only when that call throws. Coroutine
 * cancellation is rethrown so the caller's scope can still stop the work.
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

internal suspend fun homeScreenRefreshTask4(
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
    loadError: MutableState<String>
) {
    try {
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
                showingCached
            )
        } catch (e: CancellationException) {
            // CancellationException is a subclass of Exception, so this catch must come first;
            // otherwise a cancelled coroutine would be logged and reported as a failed refresh.
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudo actualizar", LogSafe.of(e))
            // After this the function returns normally, so the caller gets no exception and sees
            // only the message set on loadError.
            setLoadError(loadError, "No se pudo actualizar.")
        }
}
